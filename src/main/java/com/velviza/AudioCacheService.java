package com.velviza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps track of cached audio files in an AudioCacheMap.
 * It saves/loads the map through helper services and kicks off downloads as needed.
 */
public class AudioCacheService extends Service implements CacheEventListener {

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static int defaultCacheSize () {
		return 1024;
	}

	/**
	 * Static, so the map outlives this service instance and can be looked up by filename.
	 * ConcurrentHashMap rejects null keys and values, which is why putCacheMap removes the entry
	 * when given a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty filename is ignored. A null cacheMap removes any entry under that name.
	 */
	public static void putCacheMap (String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name or when no map is registered under it.
	 */
	public static AudioCacheMap getCacheMap (String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}
	/**
	 * Stored as "notfound_" plus the filename. apply() writes to disk in the background.
	 */
	private static void markNotFound (Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	LocalBroadcastManager localBroadcastManager;

	// Cache map of the current cache file
	private AudioCacheMap currentCacheMap;
	/**
	 * An empty name means no cache file has been chosen yet. setCurrentFile treats this as the
	 * first round.
	 */
	private String currentFileName = "";

	private String pendingSaveFile, queuedFileName;
	private String pendingLoadFile;
	private Set<String> downloadingKeys; // keys of files we're currently trying to download
	private long lastUpdateTime, lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private int activeDownloads; // increments on each foreground request, decrements when a download finishes, is cancelled or fails
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private StatusCallback statusListener;

	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteResult (String key, String path, boolean status) {
			if (status) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private StatusCallback cacheStatusCallback = new StatusCallback() {
		@Override
		public final void onStatusChanged (String item, CacheItem.Status status) {
			// Any status change marks the map modified, which makes it eligible for saving.
			lastUpdateTime = System.currentTimeMillis();
			// let listeners know that the status of an item changed
			Intent i = new Intent();
			i.setAction("com.velviza.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.velviza.extra.STATUS", status.name());
			i.putExtra("com.velviza.extra.FILE", item);
			localBroadcastManager.sendBroadcast(i);
			if (statusListener != null) {
				statusListener.onStatusChanged(item, status);
			}
		}
	};

	/**
	 * This map exists so the accessors work before onCreate. Its status callback is attached in
	 * onCreate.
	 */
	public AudioCacheService() {
		super();
		currentFileName = "";
		queuedFileName = "";

		// Ensure we have a useable currentCacheMap
		currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	}

	private void startCacheSave (String filename, AudioCacheMap cacheMap) {
		// A save is dropped while pendingSaveFile already names the same file. That field is
		// cleared only by the saver's SAVED, CANCELLED or ERROR broadcast, or when this service is
		// created or destroyed.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// place the cache map in a place that another service can get to it
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.velviza.extra.FILENAME", filename);
			// Set before the saver starts, because AudioCacheSaverReceiver ignores any broadcast
			// whose FILENAME differs from pendingSaveFile.
			pendingSaveFile = filename;
			// A service started this way has to call startForeground soon after it starts, as the
			// platform requires from Android O on.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Requests the associated AudioCacheMap for the cacheFile to be loaded from filesystem
	void loadFile (String filename) {
		// A repeated request for the file whose load is already pending is dropped.
		if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.velviza.extra.FILENAME", filename);
			pendingLoadFile = filename;
			startService(intent);
			// This clears the queued name so the saver receivers do not load the same file a
			// second time.
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * The map must be in place before currentFileName changes. If no map is registered for
	 * filename, the current map (with updateTimestamp) or an empty one is installed and registered
	 * and a load is started. When LOADED later arrives for this same file, this runs again and
	 * picks up whatever map is then registered under the name.
	 */
	private void switchCacheFile (String filename, boolean updateTimestamp) {
		// switch to new cache file.
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			// The cache map isn't known to memory. Try to load it from filesystem.
			if (!updateTimestamp || currentCacheMap == null) {
				currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			}
			currentCacheMap.cacheStatusCallback = cacheStatusCallback;
			putCacheMap(filename, currentCacheMap);
			// start a task to load the cache map from the filesystem
			loadFile(filename);
		} else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.cacheStatusCallback = cacheStatusCallback;
			// The cache map is already in memory, switch to it.
			if (updateTimestamp && currentCacheMap != null && cacheMap != currentCacheMap) {
				cacheMap.mergeFrom(currentCacheMap);
			}
			currentCacheMap = cacheMap;
		}
		currentFileName = filename;
	}
	/**
	 * Merges the current map into the map registered under filename, makes that map current,
	 * re-registers it under currentFileName, then deletes the other file and forgets it. Returns
	 * false for an empty name, the current name, or a name with no map in memory.
	 */
	boolean mergeCacheFile (String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			// set the loaded cache map as the current one
			AudioCacheMap mergeMap = getCacheMap(filename);
			if (mergeMap != null) {
				if (mergeMap != null) {
					mergeMap.deleteCallback = deleteCallback;
					mergeMap.cacheStatusCallback = cacheStatusCallback;
					if (mergeMap != currentCacheMap && currentCacheMap != null) {
						mergeMap.mergeFrom(currentCacheMap);
					}
					currentCacheMap = mergeMap;
					// put the current cache back into its map so that it doesn't get lost
					putCacheMap(currentFileName, currentCacheMap);
				}
				// delete the merged file since its contents now live in the current cache
				final File file = getFileStreamPath(filename);
				final String filePath = file.getAbsolutePath();
				// delete the file if it exists
				if (file.exists()) {
					// asynchronously delete the file
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onResult (boolean status) {
							// we don't care if the file was deleted or not.
						}
					}).execute(filePath);
				}
				// Recorded so that loadFileIfKnown will not request this file again.
				markNotFound(this, filename); // file not found on filesystem now
				// remove the merged cache from its hashtable
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	private void saveCurrentCache () {
		if (isModified()) {
			System.currentTimeMillis();
			startCacheSave(currentFileName, currentCacheMap);
		}
	}

	private boolean isModified () {
		// Strictly greater: an update in the same millisecond as the last save counts as saved.
		// Both times start at 0, so nothing is saved until some update stamps lastUpdateTime.
		return lastUpdateTime > lastSaveTime;
	}

	// Notifications-related methods
	private void showForegroundNotification (Notification notification) {
		// Each call adds one active download. The download and updater receivers subtract one per
		// completion, cancellation or error, and leave the foreground state when the count reaches
		// zero.
		++activeDownloads;
		// This uses the same id as the PROGRESS notify call, so progress updates replace this
		// foreground notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The builder is created once and shared, so setContentText and setProgress calls carry over
	 * into later builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			// The channel id must match the one created in onCreate, or notifications will not
			// show on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Gets the filename from a path containing one
	private static String getFileName (String path) {
		if (path == null) {
			return "";
		}
		int p = path.lastIndexOf('/');
		if (p < 0) {
			p = path.lastIndexOf('\\');
		}
		if (p >= 0) {
			path = path.substring(p + 1);
		}
		return path;
	}

	// Service stuff
	@Override
	public IBinder onBind (Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate () {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from Android O on. The channel must exist before a
		// notification is posted to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Make sure that the cache map exists initially.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.PLACEHOLDER) {
			currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		currentCacheMap.cacheStatusCallback = cacheStatusCallback;
		// Register broadcast listeners for things we might care about.
		IntentFilter filter;
		// The null checks keep registration from repeating. onDestroy nulls each receiver after
		// unregistering it.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.velviza.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.velviza.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.velviza.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.velviza.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.velviza.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			filter = new IntentFilter("com.velviza.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.velviza.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.velviza.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is treated as in flight when the receiver starts listening.
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			filter = new IntentFilter("com.velviza.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.velviza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.velviza.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.velviza.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// No load is treated as in flight when the receiver starts listening.
				pendingLoadFile = "";
			}
		}
		if (updaterReceiver == null) {
			filter = new IntentFilter("com.velviza.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.velviza.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.velviza.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy () {
		// Unregister the broadcast receivers we setup in onCreate.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save cache if modified since load.
		saveCurrentCache();
		// The map can stay referenced from cacheMaps after this service ends, so its callbacks are
		// detached to stop it from calling back into the destroyed service.
		if (currentCacheMap != null) {
			currentCacheMap.cacheStatusCallback = null;
			currentCacheMap.deleteCallback = null;
		}
		currentCacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.velviza.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.velviza.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startCacheSave ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only when isModified is true.
			if (!intent.getBooleanExtra("com.velviza.extra.ONLY_IF_CHANGED", false) || isModified()) {
				queueCacheSave(filename);
			}
		} else if (action.equals("com.velviza.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// loadFile ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.velviza.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.velviza.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velviza.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.velviza.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velviza.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.velviza.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
			deleteFile(fromUri);
		}
		// The service is not restarted after its process is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true makes the platform call onRebind for later binds instead of onBind.
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void addDownloadingKey (String key) {
		// The set is created on demand and set back to null whenever it empties, so null means no
		// tracked downloads.
		if (downloadingKeys == null) {
			downloadingKeys = new ArraySet<>();
		}
		downloadingKeys.add(key);
	}
	final boolean isDownloading (String key) {
		return downloadingKeys != null && key != null && downloadingKeys.contains(key);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Lets listeners know that a download has finished
	final void broadcastDownloaded (String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FROM_URI", key);
		intent.putExtra("com.velviza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted (String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FROM_URI", key);
		intent.putExtra("com.velviza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError () {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage (String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.velviza.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded (String filename) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled (String filename) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading (String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.velviza.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velviza.extra.FROM_URI", key);
		intent.putExtra("com.velviza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastAlreadyInCache (String key, String filePath) {
		Intent i = new Intent();
		i.setAction("com.velviza.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velviza.extra.FROM_URI", key);
		i.putExtra("com.velviza.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(i);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// AudioCacheMap interface

	// Gets full filesystem path to the given URL
	public final String getFilePath (String url) {
		// After onDestroy these accessors return neutral values instead of throwing.
		return currentCacheMap != null ? currentCacheMap.getFilePath(url) : "";
	}
	// Gets relative item path to the given element in map
	public final String getItemPath (String url) {
		return currentCacheMap != null ? currentCacheMap.getItemPath(url) : "";
	}
	public final String getCacheDirectory () {
		return currentCacheMap != null ? currentCacheMap.getCacheDirectory() : "";
	}

	public final boolean isFileCached (String url) {
		return currentCacheMap != null && currentCacheMap.isCached(url);
	}

	public final boolean hasItem (String fromUri) {
		return currentCacheMap != null && currentCacheMap.hasItem(fromUri);
	}

	public final CacheItem getItem (String fromUri) {
		return currentCacheMap != null ? currentCacheMap.getItem(fromUri) : CacheItem.empty();
	}

	public final void setItemProgress (String fromUri, int progress) {
		if (currentCacheMap != null) {
			currentCacheMap.setProgress(fromUri, progress);
		}
	}
	public final void setProgressState (String fromUri, int progress, CacheItem.Status state) {
		if (currentCacheMap != null) {
			currentCacheMap.setProgress(fromUri, progress, state);
		}
	}
	public final void setItemStatus (String fromUri, CacheItem.Status status) {
		if (currentCacheMap != null) {
			currentCacheMap.setStatus(fromUri, status);
		}
	}
	public final void setItemPinned (String fromUri, boolean pinned) {
		if (currentCacheMap != null) {
			currentCacheMap.setCached(fromUri, pinned);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Broadcast listeners and request handlers
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velviza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				// Only the save currently in flight is acted on. Broadcasts for other filenames
				// are ignored.
				if (filename != null && filename.equals(pendingSaveFile)) {
					lastSaveTime = System.currentTimeMillis();
					// broadcast a SAVED broadcast
					Intent i = new Intent();
					i.setAction("com.velviza.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.velviza.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);
					pendingSaveFile = "";
					// kick off the load action if needed
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.velviza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					pendingSaveFile = "";
					// kick off the load action if needed
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.velviza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";
					// kick off the load action if needed
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velviza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// if we were merging and deleting then attempt to merge now.
					if (intent.getBooleanExtra("com.velviza.extra.MERGE_AND_DELETE", false)) {
						if (mergeCacheFile(filename)) {
							// Stamped so that isModified turns true and the merged content gets
							// saved.
							lastUpdateTime = System.currentTimeMillis(); // give it a time stamp so that it can be saved later
							broadcastLoaded(filename);
						}
					} else {
						// only the current file gets switched to
						if (filename.equals(currentFileName)) {
							switchCacheFile(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastUpdateTime = System.currentTimeMillis(); // give it a time stamp so that it can be saved later
							broadcastLoaded(filename);
							pendingLoadFile = "";
						}
					}
				}
			} else if ("com.velviza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			} else if ("com.velviza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				// A missing merge file is only recorded, so it is not requested again. No error is
				// broadcast for it.
				if (intent.getBooleanExtra("com.velviza.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.velviza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velviza.extra.FILENAME");
				// this behavior is like FILE_NOT_FOUND above
				if (!intent.getBooleanExtra("com.velviza.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.velviza.extra.AUDIO_CACHE_FILENAME");
			// isCurrent means the download was requested for the current cache file. Other
			// downloads are handled only if the current map already holds their key.
			boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			if ("com.velviza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCacheMap.hasItem(fromUri)) {
						String filePath = intent.getStringExtra("com.velviza.extra.TO_PATH");
						// update the cache entry
						currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// add the key to the set of keys we're downloading for
						addDownloadingKey(fromUri);
						broadcastDownloading(fromUri, filePath);
					}
				}
			}
			if ("com.velviza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCacheMap.hasItem(fromUri)) {
						String filePath = intent.getStringExtra("com.velviza.extra.TO_PATH");
						// set the cached flag and entry status.
						currentCacheMap.setCached(fromUri, true);
						currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// If we have autoplay set, then fire that off now
						if (intent.getBooleanExtra("com.velviza.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velviza.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// This is read before the key is removed from downloadingKeys below,
						// otherwise it would always be false for tracked keys.
						boolean wasDownloading = isCurrent || isDownloading(fromUri);
						// Remove the key from the downloading set since we're finished
						if (downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						// Stop the foreground process if we are downloading.
						if (wasDownloading) {
							// Clamped so a stray extra completion cannot drive the count negative.
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								// fix the foreground status
								stopForeground(true);
							}
						}
					}
					// If it's not the current cache file, have AudioCacheUpdater record the download in it.
					if (!isCurrent) {
						String filePath = intent.getStringExtra("com.velviza.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								filePath != null && filePath.length() > 0) {
							Intent i = new Intent("com.velviza.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All extras of the downloader's broadcast are copied, including
								// AUTOPLAY and AUTOPLAY_INTENT.
								i.putExtras(intent.getExtras());
							}
							// and then add missing remaining stuff
							i.putExtra("com.velviza.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							i.putExtra("com.velviza.extra.KEY", fromUri);
							i.putExtra("com.velviza.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.velviza.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCacheMap.hasItem(fromUri)) {
						// update the notification with what's currently downloading
						long countBytes = intent.getLongExtra("com.velviza.extra.PROGRESS_BYTES", 0), estimateBytes = intent.getLongExtra("com.velviza.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.velviza.extra.TO_PATH");
						String title = filePath != null ? getFileName(filePath) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) estimateBytes, (int) countBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.velviza.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.hasItem(fromUri))) {
					currentCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// stop foreground if the cache key was known
					if (isCurrent || isDownloading(fromUri)) {
						// Remove the key from the downloading set since we're finished
						if (downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							// fix the foreground status
							stopForeground(true);
						}
					}
				}
			} else if ("com.velviza.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCacheMap.hasItem(fromUri))) {
					currentCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.velviza.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(fromUri, message);
					} else {
						broadcastError();
					}
					if (isCurrent || isDownloading(fromUri)) {
						// Remove the key from the downloading set since we're finished
						if (downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							// fix the foreground status
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			// Item updated in AudioCacheUpdater
			if ("com.velviza.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.velviza.extra.KEY");
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.velviza.extra.PATH");
					// If we have autoplay set, then fire that off now
					if (intent.getBooleanExtra("com.velviza.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velviza.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					// Only keys this service tracks count against activeDownloads. Untracked keys
					// still get a DOWNLOADED broadcast.
					if (isDownloading(key)) {
						// Remove the key from the downloading set since we're finished
						if (downloadingKeys != null) {
							downloadingKeys.remove(key);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						broadcastDownloaded(key, filePath);
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							// fix the foreground status
							stopForeground(true);
						}
					} else {
						// we're not tracking this one, but still let listeners know that downloaded completed.
						broadcastDownloaded(key, filePath);
					}
				}
			} else if ("com.velviza.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.velviza.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					// Remove the key from the downloading set since we're finished
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						// fix the foreground status
						stopForeground(true);
					}
				}
			} else if ("com.velviza.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.velviza.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					// Remove the key from the downloading set since we're finished
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						// fix the foreground status
						stopForeground(true);
					}
				}
			}
		}
	}

	public final boolean downloadFile (String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onDownload) {
		// An already tracked key returns true without a second request or notification.
		if (isDownloading(fromUri)) {
			return true; // the file is already being downloaded
		}
		// Go foreground before anything else, in case we were started from a background context
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && currentCacheMap.isCached(fromUri)) {
				// File already exists in cache: mark it in the cache map and let listeners know.
				String filePath = currentCacheMap.getFilePath(fromUri);
				// The cached flag alone is not enough. If the file is gone from disk, it is
				// downloaded again.
				if (new File(filePath).exists()) {
					currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					endForegroundRequest();
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// Ask FileDownloader to fetch the file; it reports back through its broadcasts.
				currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// make sure the cache directory is ready for our use
				new File(currentCacheMap.getCacheDirectory()).mkdirs();
				// The path is stored before TO_PATH is read, so getFilePath below returns this new
				// path.
				String filePath = currentCacheMap.generateItemPath(fromUri);
				currentCacheMap.setItemPath(fromUri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.velviza.extra.FROM_URI", fromUri); // The source url for which we're downloading something
				intent.putExtra("com.velviza.extra.TO_PATH", currentCacheMap.getFilePath(fromUri)); // Path of the final file that the output of this download will become
				intent.putExtra("com.velviza.extra.ACCEPT_HEADER", "audio/*"); // Accept header (i.e. what the server should respond with)
				intent.putExtra("com.velviza.extra.AUTOPLAY", autoPlay);
				// The downloader echoes this name back. The receivers compare it with
				// currentFileName to decide whether the download is for the current file.
				intent.putExtra("com.velviza.extra.AUDIO_CACHE_FILENAME", currentFileName); // The name of the cache file that we want to have broadcasts reported back to
				intent.putExtra("com.velviza.extra.TIMESTAMP", System.currentTimeMillis());
				if (onDownload != null) {
					intent.putExtra("com.velviza.extra.AUTOPLAY_INTENT", onDownload); // The intent to execute if this download succeeds
				}
				intent.putExtra("com.velviza.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// An HTML response is refused, for example an error page served in place of audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.velviza.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The DOWNLOADING broadcast adds the key as well. Since it is a set, adding twice
				// keeps one entry.
				addDownloadingKey(fromUri);
				return true;
			}
		}
		// False is returned for an empty key, when there is no current map, or when no network is
		// available.
		endForegroundRequest();
		return false;
	}

	// Takes back the foreground request of a download that was not started, as the receivers do
	// when one ends.
	private void endForegroundRequest () {
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	// Caches url to file using the currently active cache map
	public final boolean downloadUrl (String key) {
		return downloadFile(key, false, false, null);
	}

	// Asks FileDownloader to cancel a queued or running download
	public final void cancelDownload (String key) {
		if (currentCacheMap != null && key != null && key.length() > 0) {
			CacheItem.Status status = currentCacheMap.getStatus(key);
			// Only queued or downloading items get a cancel request. Any other status does
			// nothing.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.velviza.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.velviza.extra.FROM_URI", key);
				intent.putExtra("com.velviza.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.velviza.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	// Deletes the item from the cacheMap
	public final boolean deleteFile (String key) {
		// Returns false and changes nothing unless the key is cached and NetworkChecker reports a
		// network.
		if (currentCacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && currentCacheMap.isCached(key)) {
			final String filePath = currentCacheMap.getFilePath(key);
			if (filePath != null && filePath.length() > 0) {
				final File file = new File(filePath);
				if (file.exists()) {
					// delete the file asynchronously
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult (boolean status) {
							// This runs after the delete task finishes. The item is marked not
							// cached only if the file was actually deleted.
							if (status) {
								currentCacheMap.setCached(key, false);
								currentCacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, filePath);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				} else {
					// File doesn't exist, mark the item as not cached
					currentCacheMap.setCached(key, false);
					currentCacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			// True means the deletion was started, not that it has completed.
			return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Loads another cache file to merge it into the current one, unless it's known to be missing
	public final void loadFileIfKnown (String filename) {
		// filename must not be null.
		if (filename.length() > 0) {
			boolean found = false;
			if (filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null) {
					// found is true when the file was earlier marked not found, so true means skip
					// the load.
					found = settings.getBoolean("notfound_" + filename, false);
				}
			}
			if (!found && !filename.equals(currentFileName)) {
				// not marked as missing and not the current file, so load it for merging and deletion
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.velviza.extra.FILENAME", filename);
				i.putExtra("com.velviza.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * filename must not be null. There are three cases: the same name does nothing; the first name
	 * ever set adopts the existing items; any later name saves the old map, then switches.
	 */
	public final void setCurrentFile (String filename) {
		// If the new filename is equal to the old cacheFilename, then this is a no-op.
		if (filename.length() > 0) {
			if (currentCacheMap != null) {
				if (filename.equals(currentFileName)) {
					// no-op
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					// first loading round: switch to the new file, keeping the current items
					switchCacheFile(filename, true);
					return;
				}
				// we're changing the cache file, so save the old current cache map first
				putCacheMap(currentFileName, currentCacheMap);
				queueCacheSave(currentFileName);
			}
			// Passing false means the outgoing items are not merged into the new file. If the new
			// file has no map in memory yet, it starts from an empty map until its LOADED
			// broadcast arrives.
			switchCacheFile(filename, false);
		}
	}

	/**
	 * Starts saving the current cache map under the given filename.
	 * @param cacheFilename The filename to save the current cache as
	 */
	private void queueCacheSave (String cacheFilename) {
		// This always saves currentCacheMap, whatever filename is given.
		startCacheSave(cacheFilename, currentCacheMap);
	}
}
