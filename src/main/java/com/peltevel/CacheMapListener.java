/*
 * Bridges the cache map to AudioCacheService, so each status change becomes a service broadcast.
 */
package com.peltevel;

final class CacheMapListener implements CacheListener
{
	final AudioCacheService service;

	CacheMapListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChange(String uri, CacheStatus status)
	{
		service.broadcastStatusChange(uri, status);
	}
}
