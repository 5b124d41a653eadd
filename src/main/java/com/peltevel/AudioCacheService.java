/*
 * Keeps an in-memory map of cached audio entries keyed by source URI and forwards every CacheMap
 * call to it. Long work is handed to other services through startService intents: AudioCacheSaver
 * writes the map to a file, AudioCacheLoader reads one back, and FileDownloader fetches audio.
 * Their result broadcasts come back through three receivers registered in onCreate. Those
 * receivers change this service's package-private fields directly: the cache, the loading and
 * saving flags and file names, and pendingFileName. Outcomes are then re-broadcast under
 * AudioCache action names. onDestroy saves the loaded file and drops the map.
 */
package com.peltevel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheMap
{
	private final Handler handler = new Handler();
	/**
	 * The loader receiver replaces this map when a load finishes, and onDestroy sets it to null,
	 * so every use checks for null first.
	 */
	CacheMap cache = new AudioCacheMap();
	/**
	 * Name of the file whose contents are in cache; it stays empty until a load succeeds, and
	 * while it is empty switchCache loads without saving first.
	 */
	String loadedFileName = "";
	/**
	 * File that switchCache wants loaded once the save of the current file ends; the saver
	 * receiver picks it up.
	 */
	String pendingFileName = "";
	CacheListener listener;

	boolean saving;
	boolean loading;
	/**
	 * Name of the file currently being saved or loaded, or empty. saveCache and loadCache use
	 * these to refuse a duplicate request, and the receivers use them to tell which broadcasts are
	 * current.
	 */
	String savingFileName;
	String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public final CacheItem getItem(String id)
	{
		// If cache is null, the getters return neutral values (CacheItem.empty(), "", false or
		// CacheStatus.NONE) and the setters do nothing.
		return cache != null ? cache.getItem(id) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		// The listener is only stored on the service; it is not passed on to cache, which keeps
		// the CacheMapListener set in onCreate.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String id, int progress)
	{
		if(cache != null)
			cache.setProgress(id, progress);
	}

	@Override
	public final void setItem(String id, int progress, CacheStatus status)
	{
		if(cache != null)
			cache.setItem(id, progress, status);
	}

	@Override
	public final void setStatus(String id, CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(id, status);

	}

	@Override
	public final void setPath(String id, String path)
	{
		if(cache != null)
			cache.setPath(id, path);
	}

	@Override
	public final void setCached(String id, boolean cached)
	{
		if(cache != null)
			cache.setCached(id, cached);
	}

	@Override
	public final boolean contains(String id)
	{
		return cache != null ? cache.contains(id) : false;
	}

	@Override
	public final boolean isCached(String id)
	{
		return cache != null ? cache.isCached(id) : false;
	}

	@Override
	public final String getPath(String id)
	{
		return cache != null ? cache.getPath(id) : "";
	}

	@Override
	public final String getTempPath(String uri)
	{
		return cache != null ? cache.getTempPath(uri) : "";
	}

	@Override
	public final CacheStatus getStatus(String id)
	{
		return cache != null ? cache.getStatus(id) : CacheStatus.NONE;
	}

	@Override
	public final String generatePath(String id)
	{
		return cache != null ? cache.generatePath(id) : "";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		// The EMPTY sentinel is swapped for a fresh map as well, so the listener below is never
		// attached to the shared empty instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheMapListener(this));

		// Each receiver is created and registered only if it is not already set, so a receiver is
		// never registered twice. onDestroy clears them again.
		if(downloaderReceiver == null)
		{
			IntentFilter downloadedFilter =
					new IntentFilter("com.peltevel.FileDownloader.broadcast.DOWNLOADED");
			downloadedFilter.addAction("com.peltevel.FileDownloader.broadcast.DOWNLOADING");
			downloadedFilter.addAction("com.peltevel.FileDownloader.broadcast.CANCELLED");
			downloadedFilter.addAction("com.peltevel.FileDownloader.broadcast.ERROR");
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, downloadedFilter);
		}

		if(saverReceiver == null)
		{
			IntentFilter savedFilter =
					new IntentFilter("com.peltevel.AudioCacheSaver.broadcast.SAVED");
			savedFilter.addAction("com.peltevel.AudioCacheSaver.broadcast.CANCELLED");
			savedFilter.addAction("com.peltevel.AudioCacheSaver.broadcast.ERROR");
			savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerLocalReceiver(saverReceiver, savedFilter);
				saving = false;
				savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter loadedFilter =
					new IntentFilter("com.peltevel.AudioCacheLoader.broadcast.LOADED");
			loadedFilter.addAction("com.peltevel.AudioCacheLoader.broadcast.CANCELLED");
			loadedFilter.addAction("com.peltevel.AudioCacheLoader.broadcast.ERROR");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerLocalReceiver(loaderReceiver, loadedFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 a runtime receiver must say whether other apps may reach it, and
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions use the
		// two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the map is nulled, so no late broadcast reaches code
		// that reads service.cache.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFileName is reset before the final save, so the duplicate check in saveCache
			// cannot skip it even if a save of the same file was still running.
			saving = false;
			savingFileName = "";
		}

		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The save has to run while cache is still set, because saveCache parcels the map into its
		// intent. An empty loadedFileName makes it do nothing.
		saveCache(loadedFileName);

		if(cache != null)
		{
			cache.setListener(null);
		}

		cache = null;
	}

	/**
	 * The broadcast helpers below re-publish results under AudioCache action names with
	 * CATEGORY_DEFAULT, passing file and URI data as extras.
	 */
	final void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FROM_URI", fromUrl);
		localIntent.putExtra("com.peltevel.extra.TO_PATH", toPath);
		localIntent.putExtra("com.peltevel.extra.AUTOPLAY", autoplay);
		sendBroadcast(localIntent);
	}

	final void broadcastDownloading(String fromUrl, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FROM_URI", fromUrl);
		localIntent.putExtra("com.peltevel.extra.TO_PATH", toPath);
		sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FROM_URI", uri);
		localIntent.putExtra("com.peltevel.extra.TO_PATH", path);
		sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.peltevel.extra.FILE", file);
		sendBroadcast(localIntent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILE", "");
		sendBroadcast(localIntent);
	}

	final void broadcastStatusChange(String uri, CacheStatus status)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.STATUS_CHANGE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can turn it back with
		// CacheStatus.valueOf.
		localIntent.putExtra("com.peltevel.extra.STATUS", status.name());
		localIntent.putExtra("com.peltevel.extra.FILE", uri);
		sendBroadcast(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START only makes sure the service is running, and SET_ITEM is accepted but does nothing.
		// Any other action falls through to the return.
		if(action.equals("com.peltevel.AudioCache.action.START"))
		{
			// the service only needs to be running
		}
		else if(action.equals("com.peltevel.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
			{
				// SAVE_CACHE and LOAD_CACHE fall back to this default file name when the FILENAME
				// extra is missing or empty.
				fileName = "com.peltevel_cache.dat";
			}
			saveCache(fileName);
		}
		else if(action.equals("com.peltevel.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.peltevel.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
			{
				fileName = "com.peltevel_cache.dat";
			}
			loadCache(fileName);
		}
		else if(action.equals("com.peltevel.AudioCache.action.SET_ITEM"))
		{
			// ignored
		}
		else if(action.equals("com.peltevel.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.peltevel.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.peltevel.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.peltevel.extra.AUTOPLAY", false);
			downloadFile(uri, overwrite, autoplay);
		}
		else if(action.equals("com.peltevel.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.peltevel.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver these commands.
		return START_NOT_STICKY;
	}

	private void saveCache(String fileName)
	{
		// Skipped when the name is empty, when there is no map, or when the same file is already
		// being saved. Saving to a different file while one save runs starts a second save, and
		// savingFileName then tracks only the newer one.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map travels inside the intent, so cache must be an AudioCacheMap here.
			intent.putExtra("com.peltevel.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.peltevel.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}

	final void loadCache(String fileName)
	{
		// cache must be non-null even though the map is not sent, so no load starts after
		// onDestroy.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.peltevel.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			// Starting the pending file here takes it out of the queue, so the saver receiver will
			// not load it a second time.
			if(fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	final void broadcastSaved(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILENAME", fileName);
		sendBroadcast(localIntent);
	}

	final void broadcastFileError(String file)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.peltevel.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.peltevel.extra.FILE", file);
		sendBroadcast(localIntent);
	}

	/**
	 * Example: with a.dat loaded, switchCache("b.dat") sets pendingFileName to b.dat and saves
	 * a.dat. When the saver reports on a.dat, its receiver calls loadCache("b.dat"). Switching to
	 * a.dat again just clears any pending switch.
	 */
	public final void switchCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0)
			return;

		if(loadedFileName == null || loadedFileName.length() == 0)
		{
			loadCache(fileName);
		}
		else if(!fileName.equals(loadedFileName))
		{
			pendingFileName = fileName;
			saveCache(loadedFileName);
		}
		else
		{
			pendingFileName = "";
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all of them unbound.
		return true;
	}

	public final void cancelDownload(String uri)
	{
		if(cache != null && uri != null && uri.length() > 0)
		{
			CacheStatus status = cache.getStatus(uri);
			// Only a download already running is sent CANCEL. A QUEUED entry, or one in any other
			// state, is left as it is. The status changes to CANCELLED only when FileDownloader's
			// CANCELLED broadcast reaches FileDownloaderReceiver.
			if(status == CacheStatus.QUEUED)
				return;
			else if(status == CacheStatus.DOWNLOADING)
			{
				Intent intent = new Intent("com.peltevel.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("com.peltevel.extra.FROM_URI", uri);
				startService(intent);
			}
			else
				return;
		}
	}

	public final boolean downloadFile(String fromUrl, boolean overwite, boolean autoplay)
	{
		if(cache == null || fromUrl == null || fromUrl.length() <= 0)
			return false;

		// Without overwrite, a cached entry whose file still exists is reported as
		// ALREADY_IN_CACHE and marked READY without touching the network. If the file has gone
		// missing, the code falls through and downloads it again.
		if(!overwite && cache.isCached(fromUrl))
		{
			String toPath = cache.getPath(fromUrl);
			File item = new File(toPath);
			if(item.exists())
			{
				cache.setStatus(fromUrl, CacheStatus.READY);
				Intent localIntent = new Intent();
				localIntent.setAction("com.peltevel.AudioCache.broadcast.ALREADY_IN_CACHE");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.peltevel.extra.FROM_URI", fromUrl);
				localIntent.putExtra("com.peltevel.extra.TO_PATH", toPath);
				localIntent.putExtra("com.peltevel.extra.AUTOPLAY", autoplay);
				sendBroadcast(localIntent);
				return true;
			}
		}


		// When NetworkUtils.isAvailable() is false, the method returns false and leaves the
		// entry's status unchanged.
		if(NetworkUtils.isAvailable())
		{
			cache.setStatus(fromUrl, CacheStatus.QUEUED);
			File folder = new File(cache.getCacheDirPath());
			folder.mkdirs();
			// The target path is stored in the map before the request is built, and TO_PATH is
			// read back from the map. FileDownloader and later getPath calls therefore agree on
			// the same file.
			String toPath = cache.generatePath(fromUrl);
			cache.setPath(fromUrl, toPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.peltevel.extra.FROM_URI", fromUrl);
			intent.putExtra("com.peltevel.extra.TO_PATH", cache.getPath(fromUrl));
			intent.putExtra("com.peltevel.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.peltevel.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.peltevel.extra.OVERWRITE", overwite);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.peltevel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			return true;
		}
		return false;
	}

	public final boolean deleteCachedFile(String fromUrl)
	{
		// Returns false only when there is no map, the URI is empty, or the entry is not cached.
		// Every other path returns true.
		if(cache == null || fromUrl == null || fromUrl.length() <= 0 || !cache.isCached(fromUrl))
			return false;
		String path = cache.getPath(fromUrl);
		// A cached entry with no path is left unchanged and still counts as handled.
		if(path == null || path.length() <= 0)
			return true;

		File item = new File(path);
		if(item.exists())
		{
			// An existing file is deleted on a FileDeleteTask, so the call returns before the file
			// is gone. The FileDeleteRunnable gets the service, URI and path.
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteRunnable(this, fromUrl, path));
			deleteTask.execute(path);
		}
		else
		{
			// If the file is already missing, only the map is corrected: the entry becomes not
			// cached and its status READY.
			cache.setCached(fromUrl, false);
			cache.setStatus(fromUrl, CacheStatus.READY);
		}
		return true;
	}

}
