package com.velviza;

/**
 * Told by AudioCacheMap whenever the status of an item changes.
 */
public interface StatusCallback {
	void onStatusChanged (String item, CacheItem.Status status);
}
