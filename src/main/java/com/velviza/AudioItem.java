package com.velviza;

/**
 * One track of a playlist. The path is a file (relative to the app's files dir unless absolute)
 * or a URL.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
