/*
 * The contract for cache state per track id: setters for progress, status, path and the cached
 * flag, matching getters, one status listener, and file paths under the cache folder.
 */
package com.peltevel;

interface CacheMap
{
	CacheItem getItem(String id);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String id, int progress);

	void setItem(String id, int progress, CacheStatus status);

	void setStatus(String id, CacheStatus status);

	void setPath(String id, String path);

	void setCached(String id, boolean cached);

	boolean contains(String id);

	boolean isCached(String id);

	String getPath(String id);

	String getTempPath(String uri);

	CacheStatus getStatus(String id);

	String generatePath(String id);
}
