/*
 * Saves an AudioCacheMap by marshalling it to bytes and writing them to the private file named in
 * the intent, then broadcasts SAVED, or ERROR when writing fails, with the file name attached.
 */
package com.peltevel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the cache map (as its parcel) to a file in the app's files.
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.peltevel.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("com.peltevel.extra.FILENAME");

		// The parcel is turned into a byte array and recycled before any file work starts.
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();
		parcel.recycle();

		Intent localIntent = new Intent("com.peltevel.AudioCacheSaver.broadcast.SAVED");
		try
		{
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// The same intent is reused with the error action, so one broadcast goes out either
			// way.
			localIntent.setAction("com.peltevel.AudioCacheSaver.broadcast.ERROR");
		}
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}
}
