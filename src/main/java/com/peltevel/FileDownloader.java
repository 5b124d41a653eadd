/*
 * Downloads one URI per intent on the IntentService worker thread. It broadcasts DOWNLOADING,
 * fetches the URI with HttpURLConnection and writes it to a ".tmp" file beside TO_PATH, then
 * renames that file into place. It finishes with DOWNLOADED, CANCELLED or ERROR, and every
 * broadcast carries FROM_URI. onStartCommand runs before each intent is queued and sets or clears
 * the volatile cancelledUri. The copy loop on the worker thread reads that field between reads.
 * CANCEL intents are queued too, but onHandleIntent ignores them.
 */
package com.peltevel;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH, one intent at a time.
public class FileDownloader extends IntentService
{
	// The URI whose download was asked to stop.
	private volatile String cancelledUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Downloads run one after another, so a cancel is taken here, not queued behind them.
		if(intent != null && "com.peltevel.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Only one URI can be cancelled at a time, so a second CANCEL replaces the first, and
			// that earlier download then runs on.
			cancelledUri = intent.getStringExtra("com.peltevel.extra.FROM_URI");
		}
		else if(intent != null && cancelledUri != null && cancelledUri.equals(intent.getStringExtra("com.peltevel.extra.FROM_URI")))
		{
			// asked for again after a cancel
			cancelledUri = null;
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || "com.peltevel.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra("com.peltevel.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.peltevel.extra.TO_PATH");
		String accept = intent.getStringExtra("com.peltevel.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.peltevel.extra.AUTOPLAY", false);
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("com.peltevel.extra.UNACCEPTABLE_MIME_TYPES");

		// DOWNLOADING is sent before any network work, so listeners hear of the attempt even when
		// the connection fails.
		Intent localIntent = newBroadcast("com.peltevel.FileDownloader.broadcast.DOWNLOADING", fromUri);
		localIntent.putExtra("com.peltevel.extra.TO_PATH", toPath);
		sendBroadcast(localIntent);

		// The file is written beside its path and moved there when it is complete.
		File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 404, ends with an ERROR that has no message
			// and no temp file.
			if(code < 200 || code > 299)
			{
				sendBroadcast(newBroadcast("com.peltevel.FileDownloader.broadcast.ERROR", fromUri));
				return;
			}
			String contentType = connection.getContentType();
			// Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
			// checked as "audio/mpeg". The match is exact and case-sensitive, because contains
			// uses equals.
			if(contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
			{
				localIntent = newBroadcast("com.peltevel.FileDownloader.broadcast.ERROR", fromUri);
				localIntent.putExtra("com.peltevel.extra.ERROR_MESSAGE", "Unacceptable content type: " + contentType);
				sendBroadcast(localIntent);
				return;
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check comes before each read, so a cancel stops the copy after at
				// most one more 8192-byte chunk.
				while(!fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			// The check is repeated because the loop also ends at end of stream. A cancel that
			// arrives after the last read still discards the file.
			if(fromUri.equals(cancelledUri))
			{
				tempFile.delete();
				sendBroadcast(newBroadcast("com.peltevel.FileDownloader.broadcast.CANCELLED", fromUri));
			}
			else if(tempFile.renameTo(new File(toPath)))
			{
				// Reached only after the rename has moved the complete file onto TO_PATH. AUTOPLAY
				// is returned exactly as the request gave it.
				localIntent = newBroadcast("com.peltevel.FileDownloader.broadcast.DOWNLOADED", fromUri);
				localIntent.putExtra("com.peltevel.extra.TO_PATH", toPath);
				localIntent.putExtra("com.peltevel.extra.AUTOPLAY", autoplay);
				sendBroadcast(localIntent);
			}
			else
			{
				// The rename failed, so the complete temp file is removed and the caller gets a
				// plain ERROR.
				tempFile.delete();
				sendBroadcast(newBroadcast("com.peltevel.FileDownloader.broadcast.ERROR", fromUri));
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// A failure while connecting, reading or writing removes any partial temp file before
			// ERROR is sent.
			tempFile.delete();
			sendBroadcast(newBroadcast("com.peltevel.FileDownloader.broadcast.ERROR", fromUri));
		}
		finally
		{
			// This runs on every path, including the early returns for a bad status or content
			// type.
			if(connection != null)
				connection.disconnect();
		}
	}

	private static Intent newBroadcast(String action, String fromUri)
	{
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FROM_URI", fromUri);
		return localIntent;
	}
}
