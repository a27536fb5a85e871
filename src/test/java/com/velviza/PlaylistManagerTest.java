/*
 * Runs the same load, expand, save and cancel scenarios against each of three playlist manager
 * services, whose action and extra prefixes and static method names differ. Each Manager row
 * carries those names, and call reaches the static methods by reflection. Requests go in as
 * intents through Host. Replies come back as local broadcasts that the receiver appends to got,
 * which run clears before each delivery and find searches by action. The assertions cover
 * broadcast extras, the manager's static current playlist, AudioService.playlist and the status
 * stored in shared preferences.
 */
package com.velviza;

import static com.velviza.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** copiesLanguage: EXPAND copies language, not author. */
    private record Manager(Class<? extends Service> service, String actionPrefix, String extraPrefix,
            String loadIntentFactory, String getter, String setter, String statusReader,
            String loading, String saving, boolean copiesLanguage) {
        /**
         * An extra key is the row's extra prefix followed by the bare name, for example the prefix
         * plus FILENAME.
         */
        String extra(String name) {
            return extraPrefix + name;
        }
    }

    /**
     * Each row gives a service's action prefix, extra prefix and the names of its load-intent
     * factory, playlist getter and setter, status reader and two busy checks. The action prefix
     * ends in a dot, and the preferences file name is cut from it.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1607408338_f403768482_PlaylistManager.class, "com.velviza.Audioplayer_1607408338_f403768482.PlaylistManager.",
                "com.velviza.PlaylistManager.extra.", "createLoadIntent", "getLoadedPlaylist", "setLoadedPlaylist",
                "readStatus", "isLoading", "isSaving", true),
        new Manager(Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.class,
                "com.example.audioplayer.Audioplayer_1607409115_1e7c9dd62a.PlaylistManager.",
                "com.example.audioplayer.PlaylistManager.extra.", "buildLoadIntent", "getCurrentPlaylist",
                "setCurrentPlaylist", "getStatus", "isLoading", "isSaving", false),
        new Manager(Audioplayer_1607409436_16542580f7_PlaylistManager.class,
                "com.example.player.Audioplayer_1607409436_16542580f7.PlaylistManager.",
                "com.example.player.PlaylistManager.extra.", "createLoadIntent", "getCurrentPlaylist",
                "setCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", false),
    };

    private final Host host = new Host();
    private final Context app = host.app;
    /**
     * Collects every broadcast that the filter matches, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // AudioService.playlist and each manager's static playlist are cleared so that nothing
        // carries over from an earlier test.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            set(m, null);
            // Registers five reply actions per manager, fifteen in all, each formed from the
            // action prefix, broadcast. and the reply name.
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
                filter.addAction(m.actionPrefix() + "broadcast." + b);
        }
        // An intent filter must list every category that an intent carries, so adding the default
        // category lets replies that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadGivesSavedPlaylist() throws Exception {
        // PlaylistLoader.save writes p.json once, and every manager then loads that same file.
        new Playlist.PlaylistLoader(playlist(true)).save(app, "p.json");
        for (Manager m : MANAGERS) {
            Intent b = run(m, load(m, "p.json"), "PLAYLIST_LOADED");
            assertEquals("p.json", b.getStringExtra(m.extra("FILENAME")));
            assertEquals("pl-7", b.getStringExtra(m.extra("PLAYLIST_ID")));
            // A loaded playlist must have the saved tracks, be the very object
            // AudioService.playlist holds and leave FRESH as the stored status.
            assertEquals(tracks(playlist(true)), tracks(current(m)));
            assertSame(current(m), AudioService.playlist);
            assertEquals(FRESH, storedStatus(m));
        }
    }

    @Test
    public void loadFailuresAndAgeRules() throws Exception {
        new Playlist.PlaylistLoader(playlist(true)).save(app, "p.json");
        File file = app.getFileStreamPath("p.json");
        // bad.json exists but is not a playlist, so it must give ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());
        long now = System.currentTimeMillis(), hour = 3600000L;
        for (Manager m : MANAGERS) {
            assertEquals("NOT_FOUND", status(m, load(m, "none.json"), "PLAYLIST_NOT_LOADED"));
            assertEquals("ERROR_LOADING", status(m, load(m, "bad.json"), "PLAYLIST_NOT_LOADED"));
            assertEquals(ERROR_LOADING, storedStatus(m));
            // An empty file name is answered with the ERROR broadcast instead of
            // PLAYLIST_NOT_LOADED.
            assertEquals("ERROR_LOADING", status(m, load(m, ""), "ERROR"));
            // The file is now an hour old, and a copy of the load intent with a one-minute limit
            // rejects it as STALE, since 3,600,000 ms exceeds 60,000 ms.
            file.setLastModified(now - hour);
            Intent load = load(m, "p.json");
            assertEquals("STALE", status(m, new Intent(load).putExtra(m.extra("MAX_AGE_MILLISECS"), 60000L), "PLAYLIST_NOT_LOADED"));
            // From here load carries no max-age extra, and under that default the hour-old file
            // still loads.
            load.removeExtra(m.extra("MAX_AGE_MILLISECS"));
            run(m, load, "PLAYLIST_LOADED");
            // At 25 hours the stripped intent gets STALE, yet a new intent from the factory still
            // loads the file, so what the factory's intent carries allows more age than the
            // default.
            file.setLastModified(now - 25 * hour);
            assertEquals("STALE", status(m, load, "PLAYLIST_NOT_LOADED"));
            run(m, load(m, "p.json"), "PLAYLIST_LOADED");
            // Under the default, a modification time an hour in the future also counts as STALE.
            file.setLastModified(now + hour);
            assertEquals("STALE", status(m, load, "PLAYLIST_NOT_LOADED"));
        }
    }

    @Test
    public void expandFromArraysAndSave() throws Exception {
        Resources r = app.getResources();
        String[] f = r.getStringArray(R.array.track_files), t = r.getStringArray(R.array.track_titles),
                d = r.getStringArray(R.array.track_descriptions), y = r.getStringArray(R.array.track_types);
        List<String> want = new ArrayList<>();
        // Builds the expected tracks by joining index k as path|title|description|type, the same
        // form that tracks produces.
        for (int k = 0; k < f.length; k++)
            want.add(f[k] + "|" + t[k] + "|" + d[k] + "|" + y[k]);
        for (Manager m : MANAGERS) {
            set(m, playlist(false));
            // EXPAND starts from a playlist that has metadata but no tracks. SAVE_AFTER_EXPANDING
            // with a file name makes the same delivery also save.
            Intent i = expand(m).putExtra(m.extra("SAVE_AFTER_EXPANDING"), true).putExtra(m.extra("FILENAME"), "e.json");
            assertEquals("pl-7", run(m, i, "PLAYLIST_EXPANDED").getStringExtra(m.extra("PLAYLIST_ID")));
            // find runs without clearing got, so PLAYLIST_SAVED must come from the same delivery
            // as PLAYLIST_EXPANDED.
            assertEquals("e.json", find(m, "PLAYLIST_SAVED").getStringExtra(m.extra("FILENAME")));
            assertEquals(SAVED, storedStatus(m));
            assertEquals(want, tracks(current(m)));
            assertSame(current(m), AudioService.playlist);
            Playlist w = playlist(false), c = current(m);
            // Metadata survives expanding. Language and author are checked apart because the rows
            // differ in which one is carried over.
            assertEquals(meta(w), meta(c));
            assertEquals(m.copiesLanguage() ? w.language : w.author, m.copiesLanguage() ? c.language : c.author);
            set(m, null);
            // Clearing the current playlist and loading e.json shows that the expanded tracks
            // reached the saved file.
            run(m, load(m, "e.json"), "PLAYLIST_LOADED");
            assertEquals(want, tracks(current(m)));
        }
    }

    @Test
    public void saveThenLoadSameTracks() throws Exception {
        Playlist p = playlist(true);
        for (Manager m : MANAGERS) {
            set(m, p);
            assertEquals("s.json", run(m, save(m, "s.json"), "PLAYLIST_SAVED").getStringExtra(m.extra("FILENAME")));
            assertEquals(SAVED, storedStatus(m));
            set(m, null);
            run(m, load(m, "s.json"), "PLAYLIST_LOADED");
            assertEquals(tracks(p), tracks(current(m)));
            // The save-and-load round trip keeps every metadata field, language and author
            // included.
            assertEquals(meta(p) + p.language + p.author, meta(current(m)) + current(m).language + current(m).author);
        }
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        for (Manager m : MANAGERS) {
            // With no current playlist, since setUp cleared it, EXPAND and SAVE both end in ERROR,
            // and the SAVE error still echoes the requested file name.
            assertEquals("ERROR_EXPANDING", status(m, expand(m), "ERROR"));
            assertEquals("ERROR_SAVING", status(m, save(m, "s.json"), "ERROR"));
            assertEquals("s.json", find(m, "ERROR").getStringExtra(m.extra("FILENAME")));
            set(m, playlist(true));
            // An empty file name fails saving even when a playlist is set.
            assertEquals("ERROR_SAVING", status(m, save(m, ""), "ERROR"));
            // Expanding with save-after and an empty file name still broadcasts PLAYLIST_EXPANDED
            // and leaves EXPANDED stored, not SAVED.
            run(m, expand(m).putExtra(m.extra("SAVE_AFTER_EXPANDING"), true).putExtra(m.extra("FILENAME"), ""), "PLAYLIST_EXPANDED");
            assertEquals(EXPANDED, storedStatus(m));
        }
    }

    @Test
    public void cancelEndsRunningLoadOrExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist(true)).save(app, "p.json");
        for (Manager m : MANAGERS) {
            Intent cancel = new Intent(m.actionPrefix() + "action.CANCEL", null, app, m.service());
            // With the worker paused, the load is still pending when CANCEL is handled, so the
            // reply is CANCELLED_LOADING instead of a finished load.
            pause(m);
            host.deliver(load(m, "p.json"), false);
            assertEquals("CANCELLED_LOADING", status(m, cancel, "ERROR"));
            assertEquals(CANCELLED_LOADING, storedStatus(m));
            Playlist base = playlist(false);
            set(m, base);
            pause(m);
            host.deliver(expand(m), false);
            assertEquals("CANCELLED_EXPANDING", status(m, cancel, "ERROR"));
            // A cancelled expand reports the playlist id and leaves the same trackless playlist
            // object in place.
            assertEquals("pl-7", find(m, "ERROR").getStringExtra(m.extra("PLAYLIST_ID")));
            assertSame(base, current(m));
            assertEquals(CANCELLED_EXPANDING, storedStatus(m));
        }
    }

    @Test
    public void readersReportStoredStatus() throws Exception {
        for (Manager m : MANAGERS) {
            // With nothing stored, the reader gives UNKNOWN.
            assertEquals(UNKNOWN, storedStatus(m));
            // The preferences file is named by the action prefix without its trailing dot, and the
            // key STATUS holds the enum name. commit writes synchronously, so the reader sees each
            // value.
            SharedPreferences prefs = app.getSharedPreferences(m.actionPrefix().substring(0, m.actionPrefix().length() - 1), 0);
            for (PlaylistStatus s : PlaylistStatus.values()) {
                prefs.edit().putString("STATUS", s.name()).commit();
                assertEquals(s, storedStatus(m));
                // The loading check is true for LOADING or EXPANDING and the saving check for
                // SAVING or EXPANDING. For example, EXPANDING makes all three checks true and
                // SAVED makes none true.
                assertEquals(s == LOADING || s == EXPANDING, (boolean) call(m, m.loading(), app));
                assertEquals(s == SAVING || s == EXPANDING, (boolean) call(m, m.saving(), app));
                assertEquals(s == EXPANDING, (boolean) call(m, "isExpanding", app));
            }
        }
    }

    private static Object call(Manager m, String name, Object... args) throws Exception {
        // Matches by name only and invokes with a null target, so the method must be static and
        // its name unique in the class. A missing name fails the test with that name.
        for (Method k : m.service().getDeclaredMethods())
            if (k.getName().equals(name))
                return k.invoke(null, args);
        throw new AssertionError(name);
    }

    private Intent load(Manager m, String file) throws Exception {
        return (Intent) call(m, m.loadIntentFactory(), app, file);
    }

    private static Playlist current(Manager m) throws Exception {
        return (Playlist) call(m, m.getter());
    }

    private static void set(Manager m, Playlist p) throws Exception {
        call(m, m.setter(), p);
    }

    private PlaylistStatus storedStatus(Manager m) throws Exception {
        return (PlaylistStatus) call(m, m.statusReader(), app);
    }

    /** As AudioplayerActivity.expandPlaylist sends it. */
    private Intent expand(Manager m) {
        // Passes the resource ids of the four arrays, not their contents.
        return new Intent(m.actionPrefix() + "action.EXPAND", null, app, m.service())
                .putExtra(m.extra("FILES_RES_ID"), R.array.track_files)
                .putExtra(m.extra("TITLES_RES_ID"), R.array.track_titles)
                .putExtra(m.extra("DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
                .putExtra(m.extra("TRACK_TYPES_RES_ID"), R.array.track_types);
    }

    private Intent save(Manager m, String file) {
        return new Intent(m.actionPrefix() + "action.SAVE", null, app, m.service()).putExtra(m.extra("FILENAME"), file);
    }

    /** Holds the worker so that CANCEL reaches onStartCommand first. */
    private void pause(Manager m) {
        // Reads the worker looper from the service's mServiceLooper field and pauses it, so work
        // posted to that looper waits.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(m.service()), "mServiceLooper")).pause();
    }

    private Intent run(Manager m, Intent intent, String broadcast) {
        // Clearing first means find sees only the replies to this delivery.
        got.clear();
        host.deliver(intent, true);
        return find(m, broadcast);
    }

    private Intent find(Manager m, String broadcast) {
        for (Intent i : got)
            if ((m.actionPrefix() + "broadcast." + broadcast).equals(i.getAction()))
                return i;
        // Fails with a list of everything received, so a wrong action or prefix shows up at once.
        throw new AssertionError(broadcast + " not in " + got);
    }

    private String status(Manager m, Intent intent, String broadcast) {
        // Returns the STATUS extra as a string, so callers compare it with status names.
        return run(m, intent, broadcast).getStringExtra(m.extra("STATUS"));
    }

    /**
     * Builds a new object on each call with id pl-7. With full it gets two tracks, a local file
     * and an HTTP stream; otherwise it has none and serves as the base for expanding.
     */
    private static Playlist playlist(boolean full) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("pl-7", "Seven");
        b.description = "Desc";
        b.category = "Cat";
        b.author = "Auth";
        b.language = "en";
        b.imageUri = "img";
        if (full)
            b.addTracks(new String[] {"a.mp3", "http://h/b.mp3"}, new String[] {"A", "B"},
                    new String[] {"da", "db"}, new String[] {"file", "stream"});
        return b.build();
    }

    private static List<String> tracks(Playlist p) {
        List<String> out = new ArrayList<>();
        for (AudioItem i : p.tracks)
            out.add(i.path + "|" + i.title + "|" + i.description + "|" + i.trackType);
        return out;
    }

    private static String meta(Playlist p) {
        // Leaves out language and author, which the tests compare separately.
        return p.id + "|" + p.title + "|" + p.description + "|" + p.category + "|" + p.imageUri;
    }
}
