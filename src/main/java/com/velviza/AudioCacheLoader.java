/*
 * Runs each request on the IntentService worker thread, one at a time. It loads the map at the
 * default cache size and hands it to AudioCacheService unless the service is being destroyed. A
 * reply broadcast is sent for every non-null intent, whatever the outcome.
 */
package com.velviza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND, ERROR or CANCELLED.
 * FILENAME and MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader () {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
		// Stays ERROR when the filename is null or empty, or when loading throws any other
		// IOException.
		String action = "com.velviza.AudioCacheLoader.broadcast.ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheMap cacheMap = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.defaultCacheSize());
				// A map that finishes loading after onDestroy is dropped rather than registered.
				if (cancelled) {
					action = "com.velviza.AudioCacheLoader.broadcast.CANCELLED";
				} else {
					AudioCacheService.putCacheMap(filename, cacheMap);
					action = "com.velviza.AudioCacheLoader.broadcast.LOADED";
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends; in the other order a missing file
				// would be reported as ERROR.
				action = "com.velviza.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velviza.extra.FILENAME", filename);
		// Absent means false.
		i.putExtra("com.velviza.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velviza.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy () {
		cancelled = true;
		super.onDestroy();
	}
}
