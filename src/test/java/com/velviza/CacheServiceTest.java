/*
 * Tests the audio cache service, its cache map and its updater under Robolectric, with Host
 * starting each service and draining the work it queues. Every test collects the cache's local
 * broadcasts into one list, and the got helper searches that list by action and string extras. Map
 * files are written into the app's files dir by writeMap and read back with AudioCacheMap.load. A
 * test can therefore check both what the service broadcasts and what lands on disk. Keys and file
 * names carry a per-instance tag so that tests stay apart.
 */
package com.velviza;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Extras are named EXTRA plus a short name and broadcast actions are BROADCAST plus a short
     * name, so helpers take only the short part.
     */
    private static final String EXTRA = "com.velviza.extra.", BROADCAST = "com.velviza.AudioCache.broadcast.";
    private final Host host = new Host();
    private final List<Intent> got = new ArrayList<>();
    /**
     * A base-36 suffix from the clock, appended to keys and file names so one test's items and map
     * files are not taken for another's.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);
    private AudioCacheService service;

    @Before
    public void setUp() {
        // One filter covers all six cache broadcasts; the receiver keeps every match in got, in
        // the order of arrival.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED", "DELETED", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + action);
        // The filter must list CATEGORY_DEFAULT, or any broadcast sent with that category would
        // not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent while it starts up are
        // caught too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Created once here; Host hands later intents and calls to this same running instance.
        service = host.service(AudioCacheService.class);
    }

    /** Whether an AudioCache broadcast came with these extra name and value pairs. */
    private boolean got(String action, String... extras) {
        // The label lets a failed extra skip straight to the next intent. For example,
        // got("SAVED", "FILENAME", "save1") is true only for an intent with action BROADCAST +
        // "SAVED" whose string extra EXTRA + "FILENAME" is "save1".
        next:
        for (Intent intent : got) {
            if (!intent.getAction().equals(BROADCAST + action))
                continue;
            // Extras come in name, value pairs at even and odd indexes, so an odd count would run
            // past the array.
            for (int i = 0; i < extras.length; i += 2)
                if (!extras[i + 1].equals(intent.getStringExtra(EXTRA + extras[i])))
                    continue next;
            return true;
        }
        return false;
    }

    private void start(Class<?> cls, String action, String... extras) {
        // The action gets the com.velviza. prefix, so "AudioCache.action.SAVE_CACHE" becomes
        // "com.velviza.AudioCache.action.SAVE_CACHE".
        Intent intent = new Intent("com.velviza." + action).setClass(host.app, cls);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        host.app.startService(intent);
        // Delivers this intent and any service intents it starts in turn, so broadcasts are in got
        // when start returns.
        host.run();
    }

    /** A cache file in the files dir whose keys are cached, each at the path of its own name. */
    private File writeMap(String name, String... keys) throws Exception {
        // The map is sized like the service's default cache, so writing that many keys fills it
        // exactly.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (String key : keys) {
            map.setItemPath(key, key);
            map.setCached(key, true);
        }
        File file = host.app.getFileStreamPath(name);
        map.save(file);
        return file;
    }

    private File cacheFile(String path) throws Exception {
        File file = new File(service.getCacheDirectory(), path);
        file.getParentFile().mkdirs();
        // One byte is enough: the tests only check whether the file still exists.
        Files.write(file.toPath(), new byte[1]);
        return file;
    }

    @Test
    public void saveCacheWritesCurrentMap() throws Exception {
        // A pinned item is expected to count as cached in the map that SAVE_CACHE writes.
        service.setItemPinned("s" + tag, true);
        start(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "save" + tag);
        assertTrue(got("SAVED", "FILENAME", "save" + tag));
        // Reading the file back checks the disk content, not just the broadcast.
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("save" + tag), 1).isCached("s" + tag));
    }

    @Test
    public void setCurrentFileLoadsItsMapAndMissingFileGivesError() throws Exception {
        String key = "l" + tag + ".mp3";
        writeMap("load" + tag, key);
        // Set before the first file name: kept.
        service.setItemPinned("p" + tag, true);
        service.setCurrentFile("load" + tag);
        host.run();
        // The items of the loaded file must be known and cached once LOADED is broadcast.
        assertTrue(got("LOADED", "FILENAME", "load" + tag) && service.hasItem(key) && service.isFileCached(key));
        assertTrue(service.isFileCached("p" + tag));
        // A stored path that is relative is expected back joined to the cache directory.
        assertEquals(new File(service.getCacheDirectory(), key).getPath(), service.getFilePath(key));
        assertFalse(got("ERROR"));
        // No file of this name was ever written, so loading it must end in an ERROR broadcast.
        start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "none" + tag);
        assertTrue(got("ERROR"));
    }

    @Test
    public void loadFileIfKnownMergesDeletesAndForgetsFile() throws Exception {
        service.setItemPinned("m" + tag, true);
        File file = writeMap("old" + tag, "o" + tag);
        service.loadFileIfKnown("old" + tag);
        // Loading a known file is expected to merge it and then delete it; that work runs off the
        // main thread, so the test polls until the file is gone.
        host.await(() -> !file.exists());
        // Both the loaded item and the one pinned beforehand must be cached, so the merge kept the
        // service's own items.
        assertTrue(got("LOADED", "FILENAME", "old" + tag) && service.isFileCached("o" + tag) && service.isFileCached("m" + tag));
        service.loadFileIfKnown("old" + tag);
        // With the file already consumed, a second call must start no service at all.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileGoesThroughUpdater() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with three bytes typed as audio, so any URL under this server
        // downloads.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3});
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tag + ".mp3";
            // The download is requested while "dl" is the current file; the switch to "cur" before
            // any work runs forces the result back to the older file.
            service.setCurrentFile("dl" + tag);
            host.run();
            assertTrue(service.downloadUrl(url));
            service.setCurrentFile("cur" + tag);
            host.run();
            assertTrue(got("DOWNLOADED", "FROM_URI", url));
            // The current map must not gain the URL; the result belongs to "dl" only.
            assertFalse(service.hasItem(url));
            AudioCacheMap map = AudioCacheMap.load(host.app.getFileStreamPath("dl" + tag), 1);
            // The "dl" map on disk records the URL as cached with status DOWNLOADED, which shows
            // the updater wrote it there.
            assertTrue(map.isCached(url) && map.getStatus(url) == CacheItem.Status.DOWNLOADED);
            // Deleting also asserts that the downloaded file exists at the stored path.
            assertTrue(new File(map.getFilePath(url)).delete());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteAndEvictionDeleteFilesAndBroadcastDeleted() throws Exception {
        // As many keys as the default cache size, so the loaded map starts full.
        String[] keys = new String[AudioCacheService.defaultCacheSize()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = tag + "_" + i;
        // Only the first two keys get real files; those are the ones whose deletion is checked.
        File oldest = cacheFile(keys[0]), deleted = cacheFile(keys[1]);
        writeMap("del" + tag, keys);
        service.setCurrentFile("del" + tag);
        host.run();
        start(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", keys[1]);
        // Deletion happens off the main thread, so the test waits for the DELETED broadcast.
        host.await(() -> got("DELETED", "FROM_URI", keys[1]));
        assertFalse(deleted.exists() || service.isFileCached(keys[1]));
        service.setItemPinned("n1" + tag, true);
        // With one key deleted the cache has one free place, so pinning n1 fills it without
        // evicting anything.
        assertTrue(service.isFileCached(keys[0]));
        // Now the cache holds one item more than its size: N minus one keys plus n1 plus n2. The
        // oldest entry, keys[0], must be evicted and its file removed.
        service.setItemPinned("n2" + tag, true);
        host.await(() -> got("DELETED", "FROM_URI", keys[0]));
        assertFalse(oldest.exists() || service.isFileCached(keys[0]));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsItemsAndStatusChangesAreBroadcast() {
        // Binding returns a LocalBinder whose service is this same instance, as a client in the
        // app would see it.
        AudioCacheService client = ((LocalBinder<AudioCacheService>) service.onBind(
                new Intent(host.app, AudioCacheService.class))).getService();
        String key = "b" + tag;
        // An unknown key still yields an item, not cached, rather than null; otherwise reading
        // .cached would throw.
        assertFalse(client.hasItem(key) || client.getItem(key).cached);
        client.setItemStatus(key, CacheItem.Status.QUEUED);
        // Progress and status arrive together in one call, after the earlier QUEUED status.
        client.setProgressState(key, 40, CacheItem.Status.DOWNLOADING);
        client.setItemPinned(key, true);
        host.run();
        CacheItem item = client.getItem(key);
        // Pinning must not reset the progress or status that were set before it.
        assertTrue(item.cached && item.progress == 40 && item.status == CacheItem.Status.DOWNLOADING);
        // Each status change is broadcast with the key in FILE and the enum name in STATUS.
        assertTrue(got("STATUS_CHANGE", "FILE", key, "STATUS", "QUEUED") && got("STATUS_CHANGE", "FILE", key, "STATUS", "DOWNLOADING"));
    }

    @Test
    public void cacheFileRoundTripsAndDamagedFileGivesError() throws Exception {
        // A capacity of one is enough for the single item this round trip needs.
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setItemPath("k", "p.mp3");
        map.setProgress("k", 7, CacheItem.Status.ERROR);
        map.setCached("k", true);
        File file = host.app.getFileStreamPath("rt" + tag);
        map.save(file);
        CacheItem item = AudioCacheMap.load(file, 1).getItem("k");
        // Path, progress, status and cached flag must all survive a save and load.
        assertTrue(item.cached && item.progress == 7 && item.status == CacheItem.Status.ERROR && item.path.equals("p.mp3"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO_8859_1 maps each byte to one char and back, so only the status name changes. BOGUS
        // names no status, so loading must fail.
        Files.write(file.toPath(), new String(bytes, ISO_8859_1).replace("ERROR", "BOGUS").getBytes(ISO_8859_1));
        start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "rt" + tag);
        assertTrue(got("ERROR"));
        // Cleared so that the next check sees only the broadcast from the truncated file.
        got.clear();
        // Cutting off the last two bytes leaves an incomplete file, which must also give ERROR.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 2));
        start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "rt" + tag);
        assertTrue(got("ERROR"));
    }

    @Test
    public void mergeFromAddsMissingAndPrefersCachedItems() {
        AudioCacheMap mine = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
        for (String key : new String[] {"a", "b", "d"})
            mine.setItemPath(key, "mine");
        for (String key : new String[] {"a", "b", "c", "d"})
            other.setItemPath(key, "other");
        mine.setCached("a", true);
        other.setCached("a", true);
        other.setCached("b", true);
        mine.mergeFrom(other);
        // Trace: a is cached in both, so mine is kept; b is cached only in other, so other's wins;
        // c exists only in other and is added; d is cached in neither, so mine stays.
        assertEquals("mine other other mine", mine.getItemPath("a") + " " + mine.getItemPath("b") + " "
                + mine.getItemPath("c") + " " + mine.getItemPath("d"));
        // c comes in uncached, as it was in other.
        assertTrue(mine.isCached("a") && mine.isCached("b") && !mine.isCached("c"));
    }

    @Test
    public void updaterAddsDownloadToCacheFileOnDisk() throws Exception {
        // The file already holds x, so the test can check that the updater adds to it rather than
        // replacing it.
        writeMap("up" + tag, "x");
        String path = new File(service.getCacheDirectory(), "y" + tag).getPath();
        // The updater is told the map file, the key and the full path of the downloaded file.
        start(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "up" + tag, "KEY", "u" + tag, "PATH", path);
        assertTrue(got("DOWNLOADED", "FROM_URI", "u" + tag, "TO_PATH", path));
        AudioCacheMap map = AudioCacheMap.load(host.app.getFileStreamPath("up" + tag), 1);
        // The map keeps x and stores the new item's path relative to the cache directory, as just
        // "y" plus the tag.
        assertTrue(map.isCached("x") && map.isCached("u" + tag) && map.getItemPath("u" + tag).equals("y" + tag));
    }
}
