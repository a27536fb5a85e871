package com.velviza;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (the source URL). Items are kept in the order in which they became
 * cached, so that past the capacity the oldest cached item is the one evicted.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleteResult (String key, String path, boolean status);
	}

	/**
	 * Stands for "no map yet"; AudioCacheService replaces it with a real map.
	 */
	public static final AudioCacheMap PLACEHOLDER = new AudioCacheMap(0, null);

	public StatusCallback cacheStatusCallback;
	public DeleteCallback deleteCallback;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap (int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	private CacheItem obtain (String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem (String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * A copy, so that changes go through the setters and reach the status callback.
	 */
	public synchronized CacheItem getItem (String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean isCached (String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.cached;
	}

	public void setCached (String key, boolean cached) {
		if (key != null && key.length() > 0) {
			synchronized (this) {
				CacheItem item = obtain(key);
				if (cached && !item.cached) {
					// moved to the end: it is now the newest cached item
					items.remove(key);
					items.put(key, item);
				}
				item.cached = cached;
			}
			evictPastCapacity();
		}
	}

	public synchronized CacheItem.Status getStatus (String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.Status.READY;
	}

	public void setStatus (String key, CacheItem.Status status) {
		if (key != null && key.length() > 0 && status != null) {
			synchronized (this) {
				obtain(key).status = status;
			}
			// called outside the lock, since the callback may read this map
			StatusCallback callback = cacheStatusCallback;
			if (callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	}

	public void setProgress (String key, int progress) {
		if (key != null && key.length() > 0) {
			synchronized (this) {
				obtain(key).progress = progress;
			}
		}
	}

	public void setProgress (String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The JVM's temporary directory, which Android points at the app's cache directory, so no
	 * Context is needed.
	 */
	public String getCacheDirectory () {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A new relative path for the key: its hash and the time, so that a new download never lands
	 * on an older file, plus the URL's extension if it has a short one.
	 */
	public String generateItemPath (String key) {
		String path = Integer.toHexString(key.hashCode()) + "_" + Long.toString(System.currentTimeMillis(), 36);
		int slash = key.lastIndexOf('/');
		int dot = key.lastIndexOf('.');
		if (dot > slash && key.length() - dot <= 5) {
			path += key.substring(dot);
		}
		return path;
	}

	public void setItemPath (String key, String path) {
		if (key != null && key.length() > 0) {
			synchronized (this) {
				obtain(key).path = path != null ? path : "";
			}
		}
	}

	public synchronized String getItemPath (String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.path : "";
	}

	/**
	 * The cache directory plus the item path; empty when the item has no path.
	 */
	public String getFilePath (String key) {
		String itemPath = getItemPath(key);
		return itemPath.length() > 0 ? new File(getCacheDirectory(), itemPath).getPath() : "";
	}

	/**
	 * Takes the other map's items that this one lacks, and those that are cached there but not
	 * here.
	 */
	public void mergeFrom (AudioCacheMap other) {
		if (other != null && other != this) {
			Map<String, CacheItem> copies = new LinkedHashMap<>();
			synchronized (other) {
				for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					copies.put(entry.getKey(), entry.getValue().copy());
				}
			}
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
					CacheItem item = items.get(entry.getKey());
					if (item == null || !item.cached && entry.getValue().cached) {
						items.put(entry.getKey(), entry.getValue());
					}
				}
			}
			evictPastCapacity();
		}
	}

	/**
	 * Past the capacity, the oldest cached items are no longer cached and their files are deleted;
	 * deleteCallback is told each result. An item whose file is already gone is only uncached.
	 */
	private void evictPastCapacity () {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		synchronized (this) {
			int excess = -capacity;
			for (CacheItem item : items.values()) {
				if (item.cached) {
					excess++;
				}
			}
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (excess <= 0) {
					break;
				}
				if (entry.getValue().cached) {
					entry.getValue().cached = false;
					keys.add(entry.getKey());
					paths.add(getFilePath(entry.getKey()));
					excess--;
				}
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			final String path = paths.get(i);
			if (path.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
					@Override
					public void onResult (boolean status) {
						DeleteCallback callback = deleteCallback;
						if (callback != null) {
							callback.onDeleteResult(key, path, status);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Written to a temporary file first and then renamed, so an interrupted write leaves the old
	 * file whole.
	 */
	void save (File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			synchronized (this) {
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.path);
					out.writeBoolean(item.cached);
					out.writeUTF(item.status.name());
					out.writeInt(item.progress);
				}
			}
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("unable to rename " + tmp);
		}
	}

	/**
	 * A missing file throws FileNotFoundException; a damaged one throws IOException.
	 */
	static AudioCacheMap load (File file, int capacity) throws IOException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("unknown status in " + file, e);
		} finally {
			in.close();
		}
		return map;
	}
}
