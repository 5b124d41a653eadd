/*
 * Applies the results that the saver service broadcasts back to AudioCacheService, ignoring any
 * whose file name differs from service.savingFileName. Saved, cancelled and error results all end
 * a save the same way: the result is re-broadcast, saving and savingFileName are cleared, and then
 * service.pendingFileName is loaded if one is waiting. That last step finishes switchCache, which
 * queues the new file and saves the current one first. The switch therefore goes ahead even when
 * the save is cancelled or fails.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.peltevel.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.savingFileName))
			{
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				// Saving state is cleared before loadCache runs. loadCache clears pendingFileName
				// itself when it starts that file; the reset below also covers the case where
				// loadCache skips it, for example because the same file is already loading.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if("com.peltevel.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.savingFileName))
			{
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if("com.peltevel.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String fileName =
					intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName != null && fileName.equals(service.savingFileName))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
