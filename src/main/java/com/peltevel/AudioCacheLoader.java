/*
 * Runs on the IntentService worker thread. It reads the whole file named by the FILENAME extra
 * from app-private storage, rebuilds an AudioCacheMap from those bytes through a Parcel, and
 * broadcasts LOADED with the map and the file name. A missing file still yields LOADED, with an
 * empty map. Any other read or unmarshalling failure turns the same intent into ERROR, which
 * carries the file name but no map.
 */
package com.peltevel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads back a cache map that AudioCacheSaver wrote.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.peltevel.extra.FILENAME");

		Intent localIntent = new Intent("com.peltevel.AudioCacheLoader.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILENAME", fileName);
		try
		{
			// The buffer is sized from the file's current length so that readFully fills it with
			// the entire file.
			byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
			DataInputStream in = new DataInputStream(openFileInput(fileName));
			try
			{
				in.readFully(data);
			}
			finally
			{
				in.close();
			}
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is rewound here or
			// CREATOR would read from the end.
			parcel.setDataPosition(0);
			localIntent.putExtra("com.peltevel.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
		catch(FileNotFoundException e)
		{
			// nothing saved yet: the cache starts empty
			localIntent.putExtra("com.peltevel.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			// Only the action changes, so ERROR receivers still get FILENAME but never an
			// AUDIO_CACHE extra.
			localIntent.setAction("com.peltevel.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(localIntent);
	}
}
