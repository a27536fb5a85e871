package com.velviza;

/**
 * Takes the playlist that the playlist managers load or expand, for playback to pick up.
 */
public final class AudioService {
    /** Written on a manager's worker thread, read elsewhere. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
