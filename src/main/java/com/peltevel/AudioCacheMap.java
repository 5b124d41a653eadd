/*
 * Keeps each track's cache state in memory, one CacheItem per id, and can travel as a Parcel.
 * Setters create the item on first use through itemFor, while getters read through getItem and
 * fall back to a fresh empty item without storing it. Only setStatus reports to the single
 * listener, and only when the status really changes; setItem goes through it, so setting progress
 * alone is silent.
 */
package com.peltevel;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// The cache's items, keyed by the track's URI.
public final class AudioCacheMap implements CacheMap, Parcelable
{
	/**
	 * A single shared instance, so a write to it is seen by every holder of EMPTY.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	// The item for the id, added when it is new.
	private CacheItem itemFor(String id)
	{
		CacheItem item = items.get(id);
		if(item == null)
		{
			item = CacheItem.empty();
			items.put(id, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String id)
	{
		CacheItem item = items.get(id);
		// An unknown id gets a new empty item that is not stored, so changing it has no effect and
		// contains stays false.
		return item != null ? item : CacheItem.empty();
	}

	// The app's cache folder on the external storage (Android/data/com.peltevel/cache).
	@Override
	public String getCacheDirPath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.peltevel/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String id, int progress)
	{
		itemFor(id).progress = progress;
	}

	@Override
	public void setItem(String id, int progress, CacheStatus status)
	{
		itemFor(id).progress = progress;
		setStatus(id, status);
	}

	@Override
	public void setStatus(String id, CacheStatus status)
	{
		CacheItem item = itemFor(id);
		// Setting the same status again fires no callback, so a listener hears each change once.
		if(item.status != status)
		{
			item.status = status;
			if(listener != null)
				listener.onStatusChange(id, status);
		}
	}

	@Override
	public void setPath(String id, String path)
	{
		itemFor(id).path = path;
	}

	@Override
	public void setCached(String id, boolean cached)
	{
		itemFor(id).cached = cached;
	}

	@Override
	public boolean contains(String id)
	{
		return items.containsKey(id);
	}

	@Override
	public boolean isCached(String id)
	{
		return getItem(id).cached;
	}

	@Override
	public String getPath(String id)
	{
		return getItem(id).path;
	}

	// Where FileDownloader writes the file until it is complete.
	@Override
	public String getTempPath(String uri)
	{
		String path = getPath(uri);
		// For example, path /x/ab12 gives /x/ab12.tmp, and an item with no path yields "" rather
		// than ".tmp".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	@Override
	public CacheStatus getStatus(String id)
	{
		return getItem(id).status;
	}

	@Override
	public String generatePath(String id)
	{
		// The file name is the id's hashCode in hex: a hash of 255 gives "ff", and a negative one
		// such as -1 gives "ffffffff".
		return new File(getCacheDirPath(), Integer.toHexString(id.hashCode())).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The layout is the count, then for each entry its key, progress, status name, path and
		// cached as 1 or 0; createFromParcel reads the same order, so both must change together.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.progress);
			out.writeString(item.status.name());
			out.writeString(item.path);
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for(int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.itemFor(in.readString());
				item.progress = in.readInt();
				// valueOf throws IllegalArgumentException for a status name this enum does not
				// have.
				item.status = CacheStatus.valueOf(in.readString());
				item.path = in.readString();
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
