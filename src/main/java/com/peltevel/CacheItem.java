/*
 * One track's cache state: progress 0, status NONE, empty path, uncached.
 */
package com.peltevel;

final class CacheItem
{
	int progress;
	CacheStatus status = CacheStatus.NONE;
	String path = "";
	boolean cached;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
