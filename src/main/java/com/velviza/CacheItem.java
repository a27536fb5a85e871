package com.velviza;

/**
 * One entry of an AudioCacheMap: where the item's file lies relative to the cache directory,
 * whether it is cached, and the state of its download.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	/**
	 * A fresh item, returned for keys that are not in the map, so callers never get null.
	 */
	public static CacheItem empty () {
		return new CacheItem();
	}

	CacheItem copy () {
		CacheItem item = new CacheItem();
		item.path = path;
		item.cached = cached;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
