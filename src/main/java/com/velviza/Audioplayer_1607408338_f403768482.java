/*
 * Fills in AudioplayerActivity's hooks for playlist 1607408338. The base onCreate sends the
 * manager's load intent for playlist_1607408338.json and later reads the playlist back through the
 * manager's static accessors. Each track tap gets fresh callback objects from this class.
 */
package com.velviza;

import android.content.Intent;

/**
 * Player 1607408338: the shared flow of AudioplayerActivity with its own PlaylistManager and callbacks.
 */
public class Audioplayer_1607408338_f403768482 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607408338_f403768482_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1607408338_f403768482_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607408338_f403768482_PlaylistManager.getActionPrefix();
    }

    @Override
    String getExtraPrefix() {
        // expandPlaylist prepends this to every EXPAND extra, e.g.
        // com.velviza.PlaylistManager.extra.FILENAME.
        return "com.velviza.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist lives in the manager, not the activity. showTracks reads it on every
        // playlist broadcast.
        return Audioplayer_1607408338_f403768482_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607408338_f403768482_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDataRequest.TrackCallback newTrackCallback(AudioItem item) {
        // A new callback per request, bound to the tapped item.
        return new Audioplayer_1607408338_f403768482_TrackCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1607408338_f403768482_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoDataCallback(AudioItem item) {
        return new Audioplayer_1607408338_f403768482_NoDataCallback(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1607408338_f403768482_ErrorCallback(this);
    }

    @Override
    String getPlaylistId() {
        // Also names the file, playlist_1607408338.json.
        return "1607408338";
    }
}
