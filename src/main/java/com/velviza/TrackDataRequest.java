package com.velviza;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a file's ID3v1 tag off the main thread, so a slow disk never blocks the UI.
 */
final class TrackDataRequest extends Thread {
    /**
     * Receives the tags, or null when the file has none, or an error with its code.
     */
    interface TrackCallback {
        void onTrackData(TrackData trackData);

        void onError(String message, int code);
    }

    /** ID3v1 genres 0..79; any other byte value has no name. */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
        "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
        "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
        "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
        "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock",
        "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance",
        "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
        "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
        "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro",
        "Musical", "Rock & Roll", "Hard Rock"
    };

    /** ID3v1 tag size; the tag is the last block of the file. */
    private static final int TAG_SIZE = 128;

    private final String path;
    private final TrackCallback callback;
    private final Runnable whenDone;
    /** Set from another thread; once set, neither the callback nor whenDone runs. */
    private volatile boolean cancelled;

    TrackDataRequest(String path, TrackCallback callback, Runnable whenDone) {
        this.path = path;
        this.callback = callback;
        this.whenDone = whenDone;
    }

    void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        answer();
        if (!this.cancelled && (this.whenDone != null)) {
            this.whenDone.run();
        }
    }

    /** Reads the tag and answers the callback once, unless cancelled meanwhile. */
    private void answer() {
        // A stream URL has no local tag to read.
        if ((path == null) || path.contains("://")) {
            error("not a local file: " + path, -2);
            return;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            error("file not found: " + path, -1);
            return;
        }
        TrackData trackData;
        try {
            trackData = readTag(file);
        } catch (IOException e) {
            error("cannot read " + path + ": " + e.getMessage(), -3);
            return;
        }
        if (!this.cancelled) {
            this.callback.onTrackData(trackData);
        }
    }

    private void error(String message, int code) {
        if (!this.cancelled) {
            this.callback.onError(message, code);
        }
    }

    /** Returns the file's ID3v1 tags, or null when it has no tag. */
    private static TrackData readTag(File file) throws IOException {
        byte[] tag = new byte[TAG_SIZE];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length < TAG_SIZE) {
                return null;
            }
            in.seek(length - TAG_SIZE);
            in.readFully(tag);
        }
        if ((tag[0] != 'T') || (tag[1] != 'A') || (tag[2] != 'G')) {
            return null;
        }
        int genre = tag[TAG_SIZE - 1] & 0xFF;
        return new TrackData(field(tag, 3), field(tag, 33), field(tag, 63),
                (genre < GENRES.length) ? GENRES[genre] : "");
    }

    /** Reads a 30-byte text field, cut at the first NUL and trimmed. */
    private static String field(byte[] tag, int offset) {
        int end = offset;
        while ((end < offset + 30) && (tag[end] != 0)) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
