/*
 * Background intent service that loads, expands and saves one shared playlist, handling LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread, while CANCEL is caught in
 * onStartCommand as it arrives. Each stage is recorded as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can follow progress through the static status
 * checks without binding to the service. A playlist that loads or expands is kept in a static
 * field, and later EXPAND and SAVE requests start from it, so EXPAND needs an earlier successful
 * LOAD or a call to setLoadedPlaylist. Outcomes go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) that carry the status, the file name or the playlist id.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1607408338_f403768482_PlaylistManager extends IntentService {

    /**
     * Builder for the current EXPAND request; it is volatile because CANCEL in onStartCommand runs
     * on the main thread and must see the instance set on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Loader for the current load, also reused as the saver; it is replaced on every load and
     * save, and its state is set to CANCELLED from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status ;

    /**
     * Set by a CANCEL intent and never reset within this instance, so every LOAD or EXPAND still
     * handled afterwards reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Shared across instances and threads: it is written after a successful load or expansion and
     * by setLoadedPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1607408338_f403768482_PlaylistManager() {
        super("Audioplayer_1607408338_f403768482_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra would get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.LOAD", null, context, Audioplayer_1607408338_f403768482_PlaylistManager.class);
        intent.putExtra("com.velviza.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.velviza.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and passes the age check;
     * every other path returns null and, except for a cancel, leaves a status that says why.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                // A cancelled header returns null without touching status, and the caller
                // reports the cancel. A file that is not a playlist is ERROR_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // For example, with maxAge 86,400,000 (one day) an age of 90,000,000 gives STALE,
                // while a maxAge of 0 skips the check whatever the age.
                long age = now - loader.lastModified;
                // a saved playlist older than maxAge, or dated in the future, is stale
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set and AudioService is told of the new playlist only on this path; the
                // static loadedPlaylist is set later, by onHandleIntent.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velviza.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes the preference synchronously, so a static check from another component sees
     * the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been written yet; the stored string is the enum
     * constant name from writeStatus, turned back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusStr);
            return value;
        }
        return value;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING if an I/O error occurs.
     */
    private void savePlaylist(Playlist playlist, String playlistName) {

        if ((playlist == null) || (playlistName == null) || ("".equals(playlistName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the saver in the loader field lets a CANCEL in onStartCommand mark it, while
        // onDestroy leaves it alone as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Common prefix of the action and broadcast strings used below, for example this prefix
     * followed by action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is marked cancelled unless a save is running, so a save is not cut off by
        // destruction; an active expansion is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.isStarted()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.isStarted()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reports a failure with the current status name; the file name and playlist id are added only
     * when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velviza.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.velviza.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.velviza.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String fileName;
        Intent notLoadedIntent;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the file name is checked, so isLoading turns true even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.velviza.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is TimeUnit.DAYS.toMillis(1L), that is 86,400,000
                // ms; createLoadIntent always sets 0, which disables the age check.
                long timeLimit = intent
                        .getLongExtra(
                                "com.velviza.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                TimeUnit.DAYS.toMillis(1L));
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, timeLimit);
                // The cancel check runs after loading, so a cancel that arrived mid-load replaces
                // whatever status loadPlaylist left and reports CANCELLED_LOADING.
                if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent = new Intent();
                    notLoadedIntent
                            .setAction("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.velviza.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.velviza.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced only on a successful load and before the
                    // broadcast, so receivers that call getLoadedPlaylist see the new one.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.velviza.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.velviza.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            } else if ("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from the loaded playlist; without one it ends in
                // ERROR_EXPANDING with neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = sourcePlaylist.id;
                    // Each extra is the id of a string array resource, read with getStringArray
                    // below; the four arrays are passed to addTracks together.
                    int filesId = intent
                            .getIntExtra("com.velviza.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.velviza.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.velviza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.velviza.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.velviza.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A save after expansion needs the SAVE_AFTER_EXPANDING flag and a name that
                    // is not empty; a null name passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    if ((!"".equals(fileName))
                            && (intent.getBooleanExtra("com.velviza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        save = true;
                    }
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source id and title, copies description,
                            // category, language and image, and then adds tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.language = sourcePlaylist.language;
                                expander.imageUri = sourcePlaylist.imageUri;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build is reported as cancelled even
                    // when build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then loadedPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent; a requested save follows and moves status on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.velviza.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current static playlist; with none loaded, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.velviza.PlaylistManager.extra.FILENAME"));
            } else if ("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always called through setStatus, so the key is STATUS and the write runs on the calling
     * thread.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        // readStatus opens the same file with the same name.
        SharedPreferences preferences = getSharedPreferences("com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
