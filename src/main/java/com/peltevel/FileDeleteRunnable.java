/*
 * Reports a finished file delete back to AudioCacheService. On success it marks the URI uncached
 * with status READY and broadcasts the deletion; on failure it broadcasts an error that names the
 * path.
 */
package com.peltevel;

final class FileDeleteRunnable implements Runnable
{
	final AudioCacheService service;
	final String uri;
	final String path;
	// set by FileDeleteTask before it runs this
	boolean deleted;

	FileDeleteRunnable(AudioCacheService service, String uri, String path)
	{
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	@Override
	public void run()
	{
		if(deleted)
		{
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		}
		else
		{
			service.broadcastErrorMessage(uri, "Unable to delete " + path);
		}
	}
}
