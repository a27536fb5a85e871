/*
 * Fills in the hooks of AudioplayerActivity for the player with id 1607409436. Loading, the
 * current playlist and the action prefix all go through static members of
 * Audioplayer_1607409436_16542580f7_PlaylistManager, so this subclass adds no fields of its own.
 * Each track lookup gets new callback objects bound to this activity and to the item being looked
 * up.
 */
package com.velviza;

import android.content.Intent;

/**
 * Player 1607409436: the shared flow of AudioplayerActivity with its own PlaylistManager and callbacks.
 */
public class Audioplayer_1607409436_16542580f7 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607409436_16542580f7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1607409436_16542580f7_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607409436_16542580f7_PlaylistManager.getActionPrefix();
    }

    /**
     * Unlike the action prefix, the extra prefix is a fixed literal here and is not taken from the
     * manager.
     */
    @Override
    String getExtraPrefix() {
        return "com.example.player.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607409436_16542580f7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607409436_16542580f7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call makes a new callback that holds this activity and the given item, so a result is
     * tied to the item it was requested for.
     */
    @Override
    TrackDataRequest.TrackCallback newTrackCallback(AudioItem item) {
        return new Audioplayer_1607409436_16542580f7_TrackCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1607409436_16542580f7_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoDataCallback(AudioItem item) {
        return new Audioplayer_1607409436_16542580f7_NoDataCallback(this, item);
    }

    /**
     * The error callback needs no item; it only closes dialog 3 and shows a toast.
     */
    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1607409436_16542580f7_ErrorCallback(this);
    }

    @Override
    String getPlaylistId() {
        return "1607409436";
    }
}
