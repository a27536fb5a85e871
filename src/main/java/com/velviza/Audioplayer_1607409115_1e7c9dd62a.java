/*
 * Fills in AudioplayerActivity's hooks for playlist 1607409115, with this player's own manager
 * class and callback classes. On create, the base class asks the manager to load
 * playlist_1607409115.json. It expands one from the arrays when the manager broadcasts
 * PLAYLIST_NOT_LOADED.
 */
package com.velviza;

import android.content.Intent;

/**
 * Player 1607409115: the shared flow of AudioplayerActivity with its own PlaylistManager and callbacks.
 */
public class Audioplayer_1607409115_1e7c9dd62a extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        // This manager's factory is buildLoadIntent, unlike the other player's createLoadIntent.
        return Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.getActionPrefix();
    }

    @Override
    String getExtraPrefix() {
        // A different prefix from the other player, so its EXPAND extras read e.g.
        // com.example.audioplayer.PlaylistManager.extra.FILENAME.
        return "com.example.audioplayer.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read by showTracks after each playlist broadcast; a null result lists no tracks.
        return Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // expandPlaylist sets an empty base playlist here before starting EXPAND.
        Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataRequest.TrackCallback newTrackCallback(AudioItem item) {
        return new Audioplayer_1607409115_1e7c9dd62a_TrackCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1607409115_1e7c9dd62a_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoDataCallback(AudioItem item) {
        return new Audioplayer_1607409115_1e7c9dd62a_NoDataCallback(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1607409115_1e7c9dd62a_ErrorCallback(this);
    }

    @Override
    String getPlaylistId() {
        // Also gives the file name playlist_1607409115.json.
        return "1607409115";
    }
}
