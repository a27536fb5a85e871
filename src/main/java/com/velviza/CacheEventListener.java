package com.velviza;

/**
 * Marks the component that handles the audio cache's events; AudioCacheService is the one.
 */
public interface CacheEventListener {
}
