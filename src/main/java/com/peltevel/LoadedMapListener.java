/*
 * Forwards each cache status change, with its uri and status unchanged, to broadcastStatusChange
 * on the service held by the receiver.
 */
package com.peltevel;

final class LoadedMapListener implements CacheListener
{
	final AudioCacheLoaderReceiver receiver;

	LoadedMapListener(AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onStatusChange(String uri, CacheStatus status)
	{
		receiver.service.broadcastStatusChange(uri, status);
	}
}
