/*
 * Applies the results that the loader service broadcasts back to AudioCacheService. A result is
 * acted on only when its file name matches service.loadingFileName, so a result for a load that is
 * no longer current is dropped. A match ends the load: the result is re-broadcast, and loading and
 * loadingFileName are cleared.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.peltevel.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.loadingFileName))
			{
				// loadedFileName is set together with the new map, so a later save or switch
				// writes back to the file this map came from.
				service.loadedFileName = fileName;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.peltevel.extra.AUDIO_CACHE");
				if(fileName.equals(service.pendingFileName))
				{
					service.pendingFileName = "";
				}
				// The parcelled map is a different object from the one onCreate gave a
				// CacheMapListener, so it needs its own listener to report changes.
				service.cache.setListener(new LoadedMapListener(this));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if("com.peltevel.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.loadingFileName))
			{
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if("com.peltevel.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.loadingFileName))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
