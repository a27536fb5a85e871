/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome as a local broadcast. Callers start the service with an ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intent, and onHandleIntent handles these one at a time on the IntentService worker
 * thread. Each step sets a PlaylistStatus, and each request ends with a broadcast. The status is
 * kept both in a field and in private SharedPreferences, so the static is...Expanding helpers can
 * read it from other components. A loaded or expanded playlist is kept in a static field shared by
 * all instances and is also handed to AudioService. ACTION_CANCEL is intercepted in onStartCommand
 * on the main thread, so it can stop a running loader or expander instead of waiting in the queue.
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

public class Audioplayer_1607409436_16542580f7_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX =
            "com.example.player.Audioplayer_1607409436_16542580f7.PlaylistManager.";
    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";

    /** Action to load a playlist ({@code ACTION_PREFIX + "action.LOAD"}). */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Filename of playlist to {@link #ACTION_LOAD} ({@code EXTRA_PREFIX + "FILENAME"}).
     * Extras for {@code ACTION_LOAD} must contain {@code EXTRA_FILENAME}.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Max. age (period since last modification) of playlist ({@code EXTRA_PREFIX +
     * "MAX_AGE_MILLISECS"}).
     * If the playlist is older it is deemed to be 'stale'.
     * Defaults to {@link #DEFAULT_MAX_AGE_MILLISECS} (1 day) if not set in an
     * {@code ACTION_LOAD} intent. Use value 0 to disable age check (i.e. any age is acceptable).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Action to save playlist to storage ({@code ACTION_PREFIX + "action.SAVE"}). */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Filename of playlist to {@link #ACTION_SAVE} ({@code EXTRA_PREFIX + "FILENAME"}).
     * Extra for {@code ACTION_SAVE} must contain {@code EXTRA_FILENAME}.
     */
    public static final String EXTRA_FILENAME_TO_SAVE = EXTRA_PREFIX + "FILENAME";

    /** Action to expand current playlist ({@code ACTION_PREFIX + "action.EXPAND"}). */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Resource IDs of the string arrays of track files, titles, descriptions and track types
     * used by {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Filename the expanded playlist is saved to ({@code EXTRA_PREFIX + "FILENAME"}).
     * Used together with {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    private static final String EXTRA_FILENAME_TO_EXPAND = EXTRA_PREFIX + "FILENAME";
    /**
     * Flag whether or not expanded playlist should be written automatically to file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /** Action to cancel ongoing playlist-related task ({@code ACTION_PREFIX + "action.CANCEL"}). */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Status of playlist ({@code EXTRA_PREFIX + "STATUS"}).
     * Value as string, corresponding to enum constant of {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Sent after a successful load, with the filename under EXTRA_FILENAME_LOADED and the playlist
     * id under BCAST_EXTRA_PLAYLIST_ID. Every filename extra in this class resolves to the same
     * key, EXTRA_PREFIX + "FILENAME".
     */
    public static final String BCAST_PLAYLIST_LOADED =
            BCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation, such as NOT_FOUND, STALE
     * or ERROR_LOADING from loadPlaylist. It carries the status name and the requested filename.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent after ACTION_EXPAND builds a playlist, and it carries only the new playlist's id.
     */
    public static final String BCAST_PLAYLIST_EXPANDED =
            BCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Filename of playlist that was actually loaded ({@code EXTRA_PREFIX + "FILENAME"}).
     * (See {@link #EXTRA_FILENAME}.)
     */
    public static final String EXTRA_FILENAME_LOADED = EXTRA_PREFIX + "FILENAME";
    /**
     * Sent after a successful save, and it carries the filename that was written.
     */
    public static final String BCAST_PLAYLIST_SAVED =
            BCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for an empty load filename, cancellations, and failed expands or saves. It carries the
     * current status name and, when known, the filename and the playlist id.
     */
    public static final String BCAST_ERROR =
            BCAST_PREFIX + "ERROR";
    /**
     * Filename of playlist a broadcast refers to ({@code EXTRA_PREFIX + "FILENAME"}).
     */
    public static final String BCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Id of playlist a broadcast refers to ({@code EXTRA_PREFIX + "PLAYLIST_ID"}).
     */
    public static final String BCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 24 hours, which is 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
            1000L/*millisecs*/ * 60/*secs*/ * 60/*mins*/ * 24/*hours*/;

    /**
     * Mirrors the persisted status for this instance. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, because an IntentService stops itself
     * once its queue is empty. It is set by successful loads and expands and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Held in a field rather than a local, so onStartCommand and onDestroy can mark a running load
     * or save as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The builder of the latest expand, kept in a field so it can be cancelled in the same way as
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by an ACTION_CANCEL in onStartCommand. The load branch checks it after loading, and the
     * expand branch checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * methods can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1607409436_16542580f7_PlaylistManager() {
        super(Audioplayer_1607409436_16542580f7_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request that accepts a playlist of any age, because a max age of 0 turns off
     * the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context packageContext, String filespec) {
        Intent intent =
                new Intent(Audioplayer_1607409436_16542580f7_PlaylistManager.ACTION_LOAD,
                        null, packageContext, Audioplayer_1607409436_16542580f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filespec);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, failed or cancelled. The status is set for
     * each outcome except cancellation.
     */
    private Playlist loadPlaylist(String filespec, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel that arrives mid-load reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
            try {
                // Taken before load, so the age is measured from when the request began rather
                // than from when reading finished.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filespec);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default limit of 86,400,000 ms, a file modified 2 hours
                    // earlier has age 7,200,000 and counts as FRESH, while one modified 30 hours
                    // earlier is STALE. A negative age, meaning a modification time after timeNow,
                    // is STALE unless the check is off.
                    long playlistAge = timeNow - loader.lastModified;
                    if (maxAgeMillisecs <= 0 ||
                            playlistAge >= 0 && maxAgeMillisecs >= playlistAge) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists, and getPlaylist is not
                        // called for stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // A missing file ends with NOT_FOUND rather than ERROR_LOADING, so receivers of
                // the not-loaded broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        // A cancelled load returns here with a null playlist and the status still LOADING, and
        // onHandleIntent then records CANCELLED_LOADING.
        return playlist;
    }

    /**
     * Reads the status that putStatus persisted under the key "STATUS" in the same preferences
     * file, so code outside the service can query progress. It returns UNKNOWN when nothing has
     * been written yet. putStatus stores the enum name, and valueOf turns it back into the
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String id = "com.example.player.Audioplayer_1607409436_16542580f7.PlaylistManager";
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(id, Context.MODE_PRIVATE);
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        return prefs != null && prefs.contains("STATUS") ?
                PlaylistStatus.valueOf(prefs.getString("STATUS",
                        defaultStatus.name())) :
                defaultStatus;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Lets other components replace the shared playlist that ACTION_SAVE and ACTION_EXPAND work
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves only when the playlist is non-null and the filename is neither null nor empty. On
     * success it records SAVED, sends BCAST_PLAYLIST_SAVED and returns early. Every other path,
     * including an IOException, falls through to ERROR_SAVING and a BCAST_ERROR that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filespec) {
        if (!(playlist == null || filespec == null) && !"".equals(filespec)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader is stored in the shared field. While the status is SAVING,
            // onDestroy leaves it alone, so a save in progress is not marked cancelled.
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null)
                try {
                    loader.save(this, filespec);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filespec);
                        return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filespec, null);
    }
    /**
     * Updates the field and the preferences in one step. commit writes synchronously, so the
     * stored value is current before the caller goes on.
     */
    private void setStatus(PlaylistStatus status) {
        putStatus("STATUS", this.status = status);
    }
    private void broadcastPlaylistSaved(String filespec) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BCAST_EXTRA_FILENAME, filespec);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * The preferences file name must match the one in readStatus, or the static query helpers
     * would stop seeing status changes.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.example.player.Audioplayer_1607409436_16542580f7.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Reports the status at send time, so callers set the error status before calling this.
     */
    private void broadcastError(String filespec, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filespec != null)
            intent.putExtra(BCAST_EXTRA_FILENAME, filespec);
        if (playlistId != null)
            intent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the persisted status rather than a field, so they reflect the last value
     * any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished load as cancelled, except while saving, and cancels an unfinished
     * expand, so neither goes on after the service is destroyed.
     */
    @Override public void onDestroy() {

        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isStarted() || loader.isRunning()))
            loader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Overriding this method is needed to support cancellation.
        // If intent action is ACTION_CANCEL, loading/expanding is cancelled and the cancelled
        // flag is set, which onHandleIntent() checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and its case in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {

        // Null intents and actions without a case are ignored, because the default case just
        // breaks.
        if (intent != null && intent.getAction() != null)
            switch (intent.getAction()) {
                default:
                    break;
                case ACTION_LOAD:
                    // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                    // load.
                    setStatus(PlaylistStatus.LOADING);
                    String filespec = intent.getStringExtra(EXTRA_FILENAME);
                    // Without this extra, playlists older than DEFAULT_MAX_AGE_MILLISECS count as
                    // stale.
                    long maxAgeMillisecs = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                    if (filespec == null || "".equals(filespec)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filespec, null);
                        break;
                    } else {
                        Playlist playlist = loadPlaylist(filespec, maxAgeMillisecs);
                        // Cancellation is checked before the result, because a cancelled load also
                        // returns null and must not be reported as not loaded.
                        if (cancelled || loader != null && loader.isCancelled() ||
                                expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filespec, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, so a failed
                                // load keeps the previous one.
                                currentPlaylist = playlist;
                                messageIntent.putExtra(EXTRA_FILENAME_LOADED, filespec);
                                messageIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(messageIntent);
                            }
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(BCAST_EXTRA_FILENAME, filespec);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    }
                    break;
                case ACTION_EXPAND:
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expanding works on the playlist from the last load, expand or
                    // setCurrentPlaylist. With none, it fails at once with ERROR_EXPANDING.
                    Playlist playlist = this.currentPlaylist;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }
                    String playlistId = playlist.id;
                    // The four extras name string-array resources, and each defaults to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME_TO_EXPAND);
                    // True only when the flag is set and the filename is not empty. A null
                    // filename passes the first test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        break;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder is created with the old playlist's id and title. The
                            // other metadata is copied below, and the tracks from the four
                            // resource arrays are then added.
                            expander = new Playlist.PlaylistBuilder(playlistId, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUri = playlist.imageUri;
                                playlist = expander.addTracks(files,titles,descriptions,
                                        trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    }
                    // A cancel that arrived while tracks were being added ends here, before the
                    // result is published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        break;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast goes
                        // out and before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            messageIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        // Saving reuses savePlaylist, which moves the status on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        break;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        break;
                    }

                case ACTION_SAVE:
                    // Saves whatever playlist is current. With none, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME_TO_SAVE));
                    break;
                // The cancel work already happened in onStartCommand when this intent arrived.
                case ACTION_CANCEL:
                    break;
            }
    }
}
