package com.velviza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The flow that the three players share: load the playlist through the player's own
 * PlaylistManager, build it from the app's arrays when there is none, list its tracks, and show a
 * tapped track's info in dialog 2 while dialog 3 shows progress.
 */
abstract class AudioplayerActivity extends ListActivity {
    String trackLookupError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    String trackInfoDescription;
    String trackInfoText;
    boolean trackInfoRequested;
    TrackDataRequest trackInfoRequest;
    private List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    /** The player's PlaylistManager: its LOAD intent, action and extra prefixes and playlist. */
    abstract Intent createLoadIntent(String filename);

    abstract Class<?> getManagerClass();

    abstract String getActionPrefix();

    abstract String getExtraPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The player's own callbacks: track, track info, no data and error. */
    abstract TrackDataRequest.TrackCallback newTrackCallback(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newNoDataCallback(AudioItem item);

    abstract Runnable newErrorCallback();

    /** The id of the player's playlist, also naming its file. */
    abstract String getPlaylistId();

    String getPlaylistFileName() {
        return "playlist_" + getPlaylistId() + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoRequest(this);
        super.onDestroy();
    }

    /** With no saved playlist, a base one is expanded from the arrays and saved for next time. */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder(getPlaylistId(),
                getString(R.string.playlist_title)).build());
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this,
                getManagerClass());
        intent.putExtra(getExtraPrefix() + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(getExtraPrefix() + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(getExtraPrefix() + "FILENAME", getPlaylistFileName());
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks)
            titles.add(item.title);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        requestTrackInfo(tracks.get(position));
    }

    /** A relative track path lies in the app's files dir; a URL is passed on as it is. */
    private void requestTrackInfo(final AudioItem item) {
        stopTrackInfoRequest(this);
        trackLookupError = null;
        trackInfoRequested = false;
        showDialog(3);
        String path = item.path;
        if (path != null && !path.contains("://") && !new File(path).isAbsolute())
            path = new File(getFilesDir(), path).getPath();
        final TrackDataRequest[] request = new TrackDataRequest[1];
        request[0] = new TrackDataRequest(path, newTrackCallback(item), new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTrackInfoRequestDone(request[0], item);
                    }
                });
            }
        });
        trackInfoRequest = request[0];
        request[0].start();
    }

    /**
     * Runs after any track info has reached the track info callback. A request still running
     * ended with no data: a kept error gives the toast (error callback), else dialog 2 shows what
     * the item itself holds (no-data callback).
     */
    private void onTrackInfoRequestDone(TrackDataRequest request, AudioItem item) {
        if (request != trackInfoRequest)
            return;
        if (trackLookupError != null) {
            stopTrackInfoRequest(this);
            newErrorCallback().run();
        } else {
            newNoDataCallback(item).run();
        }
    }

    /** Called on the request's thread; the track info callback takes it on the main thread. */
    static void handleTrackData(AudioplayerActivity player, AudioItem item, TrackData trackData) {
        final TrackInfo trackInfo = trackData != null
                ? new TrackInfo(trackData.artist, trackData.album, trackData.genre) : null;
        final TrackInfoCallback callback = player.newTrackInfoCallback(item);
        player.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(trackInfo);
            }
        });
    }

    static void stopTrackInfoRequest(AudioplayerActivity player) {
        if (player.trackInfoRequest != null) {
            player.trackInfoRequest.cancel();
            player.trackInfoRequest = null;
        }
    }

    static void updateTrackInfoText(AudioplayerActivity player) {
        String text = player.getString(R.string.track_info_text, player.trackInfoArtist,
                player.trackInfoAlbum, player.trackInfoGenre,
                player.trackInfoDescription != null ? player.trackInfoDescription : player.trackInfoPath);
        if (player.trackInfoComment != null && player.trackInfoComment.length() > 0)
            text += "\n" + player.trackInfoComment;
        player.trackInfoText = text;
    }

    /** Dropped so that showDialog(2) builds it afresh from the current fields. */
    static void prepareTrackInfoDialog(AudioplayerActivity player) {
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
