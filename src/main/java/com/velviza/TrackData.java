/*
 * Holds one audio file's title, artist, album and genre tags, each fixed when the object is built.
 */
package com.velviza;

/**
 * Tags read from an audio file.
 */
final class TrackData {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackData(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
