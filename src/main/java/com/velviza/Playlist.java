/*
 * Holds a playlist's metadata and track list, and offers two ways to produce one. PlaylistLoader
 * reads a JSON file from the app's files dir into a new Playlist, or writes one back through a
 * temporary file. PlaylistBuilder assembles one in memory from parallel arrays. Both keep a
 * volatile LoadState that another thread can set to CANCELLED, and a cancel stops the work without
 * handing out a partly filled playlist. Id and title are fixed at construction, while the other
 * metadata and the track list stay mutable.
 */
package com.velviza;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's files dir;
 * PlaylistBuilder makes one from parallel arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public String imageUri;
    /**
     * The reference is final but the list is not: load adds one item per JSON entry, and build
     * fills it with addAll.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads or writes one playlist file. state is written from other threads to cancel, so every
     * step checks it.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved: its modification time, set by load. */
        public long lastModified;
        /**
         * Stays null after the no-argument constructor until a load completes; a cancelled or
         * failed load keeps the earlier value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * loader failed.
         */
        public void load(Context context, String filespec) throws IOException {
            // A false result means the loader was already cancelled, so load returns quietly and
            // the caller sees state CANCELLED.
            if (!moveTo(LoadState.STARTED))
                return;
            try {
                File file = context.getFileStreamPath(filespec);
                String text = read(file);
                // Set only after the whole file was read, so a failed read leaves lastModified
                // unchanged.
                lastModified = file.lastModified();
                if (!moveTo(LoadState.RUNNING))
                    return;
                // A missing id or tracks key makes getString or getJSONArray throw JSONException.
                // A missing title becomes "" through the library's optString, not null as with the
                // helper below.
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title"));
                loaded.description = optString(json, "description");
                loaded.category = optString(json, "category");
                loaded.author = optString(json, "author");
                loaded.language = optString(json, "language");
                loaded.imageUri = optString(json, "imageUri");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked once per track, so a cancel during a long list returns before
                    // playlist is replaced.
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(optString(track, "path"), optString(track, "title"),
                            optString(track, "description"), optString(track, "trackType")));
                }
                // Assigned only after every track is parsed, so getPlaylist never returns a
                // half-filled result from this load.
                playlist = loaded;
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                // JSON errors are not rethrown, so the caller learns of them only through
                // isFailed().
                moveTo(LoadState.FAILED);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                // IO errors, a missing file included, are rethrown after the state is marked
                // FAILED.
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Written to a temporary file and renamed, so a cancelled or failed save leaves the old
         * file whole. A cancel throws InterruptedIOException.
         */
        public void save(Context context, String filespec) throws IOException {
            // Unlike load, save reports a cancel as an exception, so a caller cannot mistake it
            // for success.
            if (!moveTo(LoadState.STARTED))
                throw new InterruptedIOException("save cancelled");
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // With org.json, put with a null value removes the key, so null metadata is left
                // out of the file, and load's optString turns it back into null.
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("imageUri", playlist.imageUri);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled())
                        throw new InterruptedIOException("save cancelled");
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // Last cancel point before the disk is touched.
                if (!moveTo(LoadState.RUNNING))
                    throw new InterruptedIOException("save cancelled");
                File file = context.getFileStreamPath(filespec);
                File tmp = context.getFileStreamPath(filespec + ".tmp");
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A cancel that arrives during the write still discards the temporary file. The
                // catch below cannot move a cancelled state to FAILED, so the state stays
                // CANCELLED.
                if (isCancelled() || !tmp.renameTo(file)) {
                    tmp.delete();
                    throw new IOException("playlist not saved: " + filespec);
                }
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                // Wrapped so that save throws only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancelled loader stays cancelled. */
        private synchronized boolean moveTo(LoadState next) {
            // Every transition goes through this check, so a cancel written between steps wins
            // over any later DONE or FAILED.
            if (state == LoadState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        private static String read(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop ends at the first read that returns 0 or -1. Decoding happens once at
                // the end, so a multibyte UTF-8 character split across two buffers still decodes
                // correctly.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static String optString(JSONObject json, String name) {
            // Both a missing key and an explicit JSON null give null here, matching what save
            // writes for null fields.
            return json.isNull(name) ? null : json.optString(name);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isStarted() {
            return state == LoadState.STARTED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * Builds a playlist with the given id and title from parallel arrays, a track an entry.
     * cancel() may come from another thread; a cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {
        public String description;
        public String category;
        public String author;
        public String language;
        public String imageUri;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Starts at STARTED; addTracks moves it to RUNNING, build to DONE, and only cancel sets
         * CANCELLED.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.STARTED;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Missing entries in the shorter arrays are null. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Tracks added before a cancel stay in the list, but build then returns null, so they
            // are never handed out.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoadState.RUNNING;
            // files sets the track count and must not be null. With 3 files and 2 titles, the
            // third track gets a null title; a titles array longer than files is cut short.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            return this;
        }

        private static String entry(String[] values, int i) {
            // A null array or an index past its end gives null.
            return values != null && i < values.length ? values[i] : null;
        }

        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUri = imageUri;
            // Items go into the new playlist's own list, so later addTracks calls do not change a
            // playlist already built.
            playlist.tracks.addAll(tracks);
            // A builder left at DONE can build again and returns another playlist; only a cancel
            // stops that.
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        /**
         * A plain volatile write, so it can be called from any thread.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoadState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
