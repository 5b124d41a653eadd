/*
 * Turns FileDownloader's result broadcasts into changes to service.cache and into AudioCache
 * broadcasts. Only non-empty URIs that service.cache already contains are handled; any other
 * broadcast is ignored. DOWNLOADING sets the status and re-broadcasts. DOWNLOADED marks the entry
 * cached, sets DOWNLOADED and re-broadcasts it with the autoplay flag. CANCELLED only changes the
 * status, with no broadcast. ERROR sets ERROR and re-broadcasts through broadcastFileError or
 * broadcastError. The receiver reads service.cache without a null check and relies on onDestroy
 * unregistering it before the cache is nulled.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.peltevel.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUrl =
					intent.getStringExtra("com.peltevel.extra.FROM_URI");
			if(fromUrl != null && fromUrl.length() > 0)
			{
				if(service.cache.contains(fromUrl))
				{
					String toPath =
								intent.getStringExtra("com.peltevel.extra.TO_PATH");
					service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUrl, toPath);
				}
			}
		}
		if("com.peltevel.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUrl =
					intent.getStringExtra("com.peltevel.extra.FROM_URI");
			if(fromUrl != null && fromUrl.length() > 0)
			{
				if(service.cache.contains(fromUrl))
				{
					String toPath =
							intent.getStringExtra("com.peltevel.extra.TO_PATH");
					// The entry is marked cached before its status changes, so a listener reacting
					// to DOWNLOADED already sees isCached true.
					service.cache.setCached(fromUrl, true);
					service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADED);
					boolean autoplay =
							intent.getBooleanExtra("com.peltevel.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUrl, toPath, autoplay);
				}
			}
		}
		else if("com.peltevel.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUrl =
					intent.getStringExtra("com.peltevel.extra.FROM_URI");
			if(fromUrl != null && fromUrl.length() > 0)
			{
				if(service.cache.contains(fromUrl))
				{
					service.cache.setStatus(fromUrl, CacheStatus.CANCELLED);
				}
			}
		}
		else if("com.peltevel.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUrl =
					intent.getStringExtra("com.peltevel.extra.FROM_URI");
			if(fromUrl != null && fromUrl.length() > 0)
			{
				if(service.cache.contains(fromUrl))
				{
					service.cache.setStatus(fromUrl, CacheStatus.ERROR);
					String error =
							intent.getStringExtra("com.peltevel.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is passed to broadcastFileError, which sends it as
					// the FILE extra. Without a message, broadcastError sends an empty FILE.
					if(error != null && error.length() > 0)
						service.broadcastFileError(error);
					else
						service.broadcastError();
				}
			}
		}
	}
}
