package com.velviza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached at
 * PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the one in its file), the file is
 * saved, and SAVED is broadcast with all the request's extras, or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater () {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so it goes foreground at once, as the platform
	 * requires from Android O on.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		AudioCacheSaver.showSavingNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null || !"com.velviza.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.velviza.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velviza.extra.KEY");
		String path = intent.getStringExtra("com.velviza.extra.PATH");
		String action = "com.velviza.AudioCacheUpdater.broadcast.ERROR";
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null) {
					try {
						cacheMap = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
					} catch (FileNotFoundException e) {
						// no file yet: this download is its first item
						cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				// The map keeps paths relative to its cache directory.
				String directory = cacheMap.getCacheDirectory() + File.separator;
				cacheMap.setItemPath(key, path.startsWith(directory) ? path.substring(directory.length()) : path);
				cacheMap.setCached(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				if (cancelled) {
					action = "com.velviza.AudioCacheUpdater.broadcast.CANCELLED";
				} else {
					cacheMap.save(file);
					action = "com.velviza.AudioCacheUpdater.broadcast.SAVED";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy () {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
