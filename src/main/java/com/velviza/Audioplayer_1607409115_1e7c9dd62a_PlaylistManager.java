/*
 * Background IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread. It reports each outcome through local broadcasts and through a status persisted
 * in private shared preferences, which other components poll via getStatus, isLoading, isSaving
 * and isExpanding. LOAD reads a named file through Playlist.PlaylistLoader, checks its age and
 * publishes the result as the static current playlist. EXPAND rebuilds that current playlist from
 * string-array resources via Playlist.PlaylistBuilder and may chain into a save, while SAVE writes
 * the current playlist to a file. CANCEL is acted on in onStartCommand on the main thread by
 * setting a volatile flag and cancelling the active loader or builder.
 */
package com.velviza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607409115_1e7c9dd62a_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file holding the persisted status; getStatus and saveStatus
     * must use the same name.
     */
    private static final String PREFS_KEY = "com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager";
    /**
     * Key under which the status name is stored; setStatus passes the literal "STATUS", which has
     * to stay equal to this.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Playlist shared across the process: replaced by a successful load or expansion and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset on this instance; volatile because
     * onStartCommand writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Builder and loader of the job in progress, kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last status set by this instance; the broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1607409115_1e7c9dd62a_PlaylistManager() {
        super("Audioplayer_1607409115_1e7c9dd62a_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 makes loadPlaylist skip
     * the age check, so a saved file is accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.LOAD", null, context, Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when a read is fresh, not cancelled and not failed; every other path
     * returns null. A cancelled read sets no status here; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The current time is taken before the read, and the age below is measured from it
                // to the loader's lastModified.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // With maxAgeMillis 86400000, a file modified 90000000 ms earlier has age
                    // 90000000 and becomes STALE; one stamped 5000 ms ahead has age -5000 and is
                    // STALE too.
                    long age = now - this.loader.lastModified;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // On success the status becomes FRESH and AudioService is told of the playlist
                    // before onHandleIntent broadcasts it.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status; an absent preferences object or key yields UNKNOWN, and valueOf
     * throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        return (sharedPreferences != null) && sharedPreferences.contains(STATUS_PREFS_KEY)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Static accessors for the shared playlist, usable without a service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Prefix shared by every action and broadcast string here; for example, prefix plus
     * "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName: a null playlist, a null or empty name, or an IOException
     * all end in ERROR_SAVING plus an ERROR broadcast, while success sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this loader, but onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and persists it with a synchronous commit, so a getStatus call
     * from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a local ERROR broadcast carrying the current status name, so receivers tell the
     * failure kind from STATUS; file name and playlist id are added only when non-null. Relies on
     * broadcastManager from onCreate.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The PLAYLIST_SAVED broadcast carries only the file name, not a playlist id.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as both saving and loading, so during an expansion isSaving and isLoading
     * both return true.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome path broadcasts through this manager, so it has to exist before any intent
        // is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still started or running is marked CANCELLED unless the status is
        // SAVING; a builder still working is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isStarted()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread and dispatches on the action; an intent with any other action
        // does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so even an empty file name passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours;
                // buildLoadIntent always sends 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancellation, whether the CANCEL flag, the loader or the builder, leads
                    // to CANCELLED_LOADING and an ERROR broadcast, even when a playlist was read.
                    if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced only by a non-null load that was
                                // not cancelled.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // A null result that was not cancelled, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, yields PLAYLIST_NOT_LOADED, whose STATUS extra says
                        // which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null or empty file name goes straight to ERROR_LOADING without creating a
                // loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if ("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the current playlist, so a load must have succeeded or
                // setCurrentPlaylist been called first; otherwise ERROR_EXPANDING is broadcast
                // with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    expandPlaylist(playlist, intent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist; savePlaylist sets SAVING again and reports a
                // null playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist with the source's id, title, description, author, category and image,
     * adding tracks from four string-array resources named in the intent. On success it replaces
     * the current playlist, notifies AudioService, broadcasts PLAYLIST_EXPANDED and may then save.
     */
    private void expandPlaylist(Playlist playlist, Intent intent) {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // The four extras hold string-array resource ids that getStringArray reads below; each
        // defaults to 0 when absent.
        int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a
        // null name still sets the flag, and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(fileName)
                && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
        }

        Playlist expandedPlaylist;
        // A CANCEL received before this job started stops it here with CANCELLED_EXPANDING.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (this.expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    this.expander.description = playlist.description;
                    this.expander.author = playlist.author;
                    this.expander.category = playlist.category;
                    this.expander.imageUri = playlist.imageUri;
                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
        } else {
            expandedPlaylist = null;
        }
        // The builder may be cancelled from the main thread during addTracks or build; that
        // outcome wins over any playlist it returned.
        if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // When a save follows, the final persisted status is SAVED or ERROR_SAVING rather than
            // EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent. The CANCEL intent still goes to super,
     * is queued and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
