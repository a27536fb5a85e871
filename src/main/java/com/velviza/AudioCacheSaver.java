package com.velviza;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files dir, then broadcasts SAVED, or ERROR, or CANCELLED when it was stopped first.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver () {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it goes foreground at once, as the platform
	 * requires from Android O on.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		showSavingNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of the cache services that write the cache file.
	 */
	static void showSavingNotification (Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build());
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		String filename = intent != null ? intent.getStringExtra("com.velviza.extra.FILENAME") : null;
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String action = "com.velviza.AudioCacheSaver.broadcast.ERROR";
		if (cancelled) {
			action = "com.velviza.AudioCacheSaver.broadcast.CANCELLED";
		} else if (cacheMap != null) {
			try {
				cacheMap.save(getFileStreamPath(filename));
				action = "com.velviza.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velviza.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy () {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
