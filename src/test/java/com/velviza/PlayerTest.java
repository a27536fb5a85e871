/*
 * Drives each of the three player activities through Robolectric: it starts one from its explicit
 * launcher intent, reads its track list and taps tracks to check the info dialog. Tracks are
 * parallel entries of resource arrays, and writeTrack places a file, with or without an ID3v1 tag,
 * in the app's files directory before a tap. A tap must first show progress dialog 3. Once the
 * host has run until that dialog is gone, the latest dialog is either info dialog 2 or, when the
 * lookup fails, still the progress dialog along with a toast. The managers' static playlists are
 * cleared before each test.
 */
package com.velviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Every test loops over these player classes, and start asserts that each resolves as a
     * launcher activity.
     */
    private static final List<Class<? extends AudioplayerActivity>> PLAYERS = Arrays.asList(
            Audioplayer_1607408338_f403768482.class, Audioplayer_1607409115_1e7c9dd62a.class,
            Audioplayer_1607409436_16542580f7.class);

    private final Host host = new Host();
    /**
     * Parallel arrays read once from resources: index k holds track k's file path, title and
     * description, and tap positions index them the same way.
     */
    private final String[] files = array(R.array.track_files);
    private final String[] titles = array(R.array.track_titles);
    private final String[] descriptions = array(R.array.track_descriptions);

    @Before
    public void resetPlaylists() {
        // Each manager keeps its playlist in static state that outlives an activity, so clearing
        // it makes the next start work without it. The first test also calls this between its two
        // starts.
        Audioplayer_1607408338_f403768482_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1607409436_16542580f7_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void firstStartBuildsListsAndSavesPlaylistNextStartLoadsIt() {
        for (Class<? extends AudioplayerActivity> player : PLAYERS) {
            ActivityController<? extends AudioplayerActivity> first = start(player);
            AudioplayerActivity a = first.get();
            assertEquals(Arrays.asList(titles), listed(a));
            // The first start must have saved its playlist as playlist_<id>.json under the files
            // directory.
            assertTrue(new File(host.app.getFilesDir(), "playlist_" + a.getPlaylistId() + ".json").isFile());
            first.destroy();
            // With the static playlist cleared, the second start can only get its tracks from that
            // file, and the manager must report FRESH.
            resetPlaylists();
            AudioplayerActivity again = start(player).get();
            assertEquals(PlaylistStatus.FRESH, status(again));
            assertEquals(Arrays.asList(titles), listed(again));
        }
    }

    @Test
    public void tapOnTaggedTrackShowsItsTags() throws IOException {
        writeTrack(0, true);
        for (Class<? extends AudioplayerActivity> player : PLAYERS) {
            AudioplayerActivity a = start(player).get();
            // The artist is written with two leading spaces, and the album fills all 30 bytes of
            // its field with no terminator, so this checks trimming and a full-width field. The
            // title is the resource title, not the tag's Dawn.
            assertTrackInfo(a, tap(a, 0), 0, "Ana Ruiz", "Mornings by the Harbour Wall 2", "Jazz");
        }
    }

    @Test
    public void tapOnUntaggedStreamOrMissingTrack() throws IOException {
        writeTrack(1, false);
        for (Class<? extends AudioplayerActivity> player : PLAYERS) {
            AudioplayerActivity a = start(player).get();
            // Track 0 is rewritten on every pass because the pass deletes it further down.
            writeTrack(0, true);
            tap(a, 0).dismiss(); // tags and dialog 2 that must not carry over
            // Track 1 is all zero bytes with no TAG marker, so every field must come out empty
            // instead of repeating track 0's tags.
            assertTrackInfo(a, tap(a, 1), 1, "", "", "");
            // With the file gone the lookup fails: no info dialog follows, the progress dialog
            // stays the latest, and exactly one toast with the error text is added.
            assertTrue(new File(a.getFilesDir(), files[0]).delete());
            int toasts = ShadowToast.shownToastCount();
            assertTrue(tap(a, 0) instanceof ProgressDialog);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // This test writes no file for track 2, yet, unlike the deleted track 0, it still gets
            // an info dialog with empty fields.
            assertTrackInfo(a, tap(a, 2), 2, "", "", "");
        }
    }

    /**
     * Builds the explicit launcher intent, asserts that the package manager resolves it, runs the
     * activity through setup and lets the host run. The live controller is returned so that a test
     * can later destroy the activity.
     */
    private ActivityController<? extends AudioplayerActivity> start(Class<? extends AudioplayerActivity> player) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, player.getName());
        assertNotNull(host.app.getPackageManager().resolveActivity(launcher, 0));
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(player, launcher).setup();
        host.run();
        return controller;
    }

    /**
     * A missing adapter gives an empty list, so comparing it with the titles fails with a diff
     * instead of a NullPointerException.
     */
    private static List<Object> listed(AudioplayerActivity a) {
        ListAdapter adapter = a.getListAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    /**
     * The three managers name their stored-status reader differently, so the concrete player class
     * decides which one to call.
     */
    private static PlaylistStatus status(AudioplayerActivity a) {
        if (a instanceof Audioplayer_1607408338_f403768482)
            return Audioplayer_1607408338_f403768482_PlaylistManager.readStatus(a);
        if (a instanceof Audioplayer_1607409115_1e7c9dd62a)
            return Audioplayer_1607409115_1e7c9dd62a_PlaylistManager.getStatus(a);
        return Audioplayer_1607409436_16542580f7_PlaylistManager.readStatus(a);
    }

    /** Taps a track, runs the app until its lookup drops dialog 3 and gives the latest dialog. */
    private Dialog tap(AudioplayerActivity a, int position) {
        // The click must be handled and must show progress dialog 3 at once, before any result
        // exists.
        assertTrue(shadowOf(a.getListView()).performItemClick(position));
        Dialog progress = shadowOf(a).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits on the host until dialog 3 is removed, which marks the end of the lookup whether
        // it succeeded or not.
        host.await(() -> shadowOf(a).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    private void assertTrackInfo(AudioplayerActivity a, Dialog dialog, int track, String artist,
            String album, String genre) {
        assertTrue(dialog == shadowOf(a).getDialogById(2) && dialog.isShowing());
        // The first player shows a track's description as its location, and the others show its
        // file path.
        String where = a instanceof Audioplayer_1607408338_f403768482 ? descriptions[track] : files[track];
        assertEquals(titles[track], shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals(a.getString(R.string.track_info_text, artist, album, genre, where),
                shadowOf((AlertDialog) dialog).getMessage().toString());
        dialog.dismiss();
    }

    /** A track file of 300 bytes, its last 128 an ID3v1 tag when tagged. */
    private void writeTrack(int track, boolean tagged) throws IOException {
        // With 300 bytes the 128-byte ID3v1 tag starts at offset 172: the TAG marker, a 30-byte
        // title at 175, the artist at 205, the album at 235, a 4-byte year at 265, a zero 30-byte
        // comment at 269 and the genre byte at 299. An untagged track stays all zero.
        byte[] data = new byte[300];
        if (tagged) {
            put(data, 172, "TAG");
            put(data, 175, "Dawn");
            put(data, 205, "  Ana Ruiz");
            put(data, 235, "Mornings by the Harbour Wall 2");
            put(data, 265, "2019");
            // The tap test expects genre byte 8 to read back as Jazz.
            data[299] = 8;
        }
        File file = new File(host.app.getFilesDir(), files[track]);
        // Creates any directories in the track's path before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void put(byte[] data, int offset, String text) {
        // ISO-8859-1 gives one byte per character, so the text fills exactly its length in bytes.
        // Text running past the array end makes arraycopy throw.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }
}
