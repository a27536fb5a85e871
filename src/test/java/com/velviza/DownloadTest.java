/*
 * Tests downloads end to end against a local HTTP server that serves 20000 bytes in 500-byte
 * chunks. Request paths steer the server: /page answers as HTML, /missing gives 404 and /slow
 * waits after each chunk. Each test starts downloads through AudioCacheService or FileDownloader,
 * and a local receiver logs every downloader and cache broadcast as an event string. That receiver
 * also records the download notification's progress at that moment. Counters for requests and
 * chunks sent show whether a transfer ran, was cut short or was skipped.
 */
package com.velviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String EXTRA = "com.velviza.extra.", DOWNLOADER = "com.velviza.FileDownloader.";
    /**
     * 20000 bytes in 500-byte chunks make 40 writes per response.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * The tmpdir property is pointed at this folder in setUp and restored in tearDown; the tests
     * expect the audio_cache directory inside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    /**
     * hits counts HTTP requests and sent counts chunks written, both across the server's threads.
     */
    private final AtomicInteger hits = new AtomicInteger(), sent = new AtomicInteger();
    private HttpServer server;
    private String base, oldTmp, accept, shown;
    private File dir;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // substring(12) drops "com.velviza.", so "com.velviza.AudioCache.broadcast.DOWNLOADED"
            // becomes "AudioCache.DOWNLOADED". The TO_PATH extra follows after a colon, or "null"
            // when the broadcast has none.
            events.add(i.getAction().substring(12).replace("broadcast.", "") + ":" + i.getStringExtra(EXTRA + "TO_PATH"));
            Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // Kept only while the notification is shown, so shown holds the last progress seen
            // before it was removed.
            if (n != null)
                shown = n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each byte depends on its position, so a chunk written out of place changes the file's
        // content.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 7);
        oldTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        dir = new File(tmp.getRoot(), "audio_cache");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.incrementAndGet();
            accept = x.getRequestHeaders().getFirst("Accept");
            String p = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even the 404 sends a full body, so the error comes from the status code and not from
            // missing data.
            x.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream o = x.getResponseBody()) {
                for (int i = 0; i < AUDIO.length; i += 500) {
                    o.write(AUDIO, i, 500);
                    o.flush();
                    sent.incrementAndGet();
                    // 100 ms per chunk makes a slow response last about four seconds, which leaves
                    // time to cancel or cut it.
                    if (p.startsWith("/slow"))
                        Thread.sleep(100);
                }
            } catch (Exception e) {
                // the client went away
            }
            // Runs after a write failure too, so the exchange is always closed.
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Both the downloader's own broadcasts and the cache's are logged under one receiver.
        for (String a : new String[] {"DOWNLOADED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(DOWNLOADER + "broadcast." + a);
            filter.addAction("com.velviza.AudioCache.broadcast." + a);
        }
        // Listed so that broadcasts sent with CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    private Intent download(String url) {
        return new Intent("com.velviza.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    private CacheItem.Status status(String url) {
        return host.service(AudioCacheService.class).getItem(url).status;
    }

    @Test
    public void downloadLandsInCacheWithProgressAndAutoplay() throws Exception {
        String url = base + "/a.mp3";
        // FLAG_IMMUTABLE is needed because newer platform versions require one of the mutability
        // flags.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.run();
        String path = host.service(AudioCacheService.class).getFilePath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The request is expected to ask for audio content.
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.DOWNLOADED, status(url));
        assertTrue(host.service(AudioCacheService.class).isFileCached(url));
        assertTrue(events.contains("AudioCache.DOWNLOADED:" + path));
        // The last progress seen must be 20000 of 20000, so the notification reached full progress
        // before it was removed.
        assertEquals(AUDIO.length + "/" + AUDIO.length, shown);
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        // The autoplay intent is the first broadcast recorded through the app context, apart from
        // the local broadcasts.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUrlIsNotFetchedAgain() {
        String url = base + "/a.mp3";
        // The first download goes through downloadUrl; the second, sent as an intent, must find
        // the file in the cache.
        assertTrue(host.service(AudioCacheService.class).downloadUrl(url));
        host.run();
        host.app.startService(download(url));
        host.run();
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE:" + host.service(AudioCacheService.class).getFilePath(url)));
        // One request in all proves the cached URL was not fetched again.
        assertEquals(1, hits.get());
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorWithoutFile() {
        host.app.startService(download(base + "/page.mp3"));
        host.app.startService(download(base + "/missing.mp3"));
        host.run();
        assertEquals(CacheItem.Status.ERROR, status(base + "/page.mp3"));
        assertEquals(CacheItem.Status.ERROR, status(base + "/missing.mp3"));
        // Exactly two ERROR events: one for the HTML answer and one for the 404.
        assertEquals(2, events.stream().filter(e -> e.startsWith("AudioCache.ERROR")).count());
        // Neither failed download may leave a file in the cache directory.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelStopsRunningDownloadWithoutFile() {
        String url = base + "/slow.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        service.downloadUrl(url);
        // Not waiting lets the worker run the transfer while the test goes on to cancel it.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        // Waits until the server has written at least one chunk, so the cancel hits a running
        // transfer.
        host.await(() -> sent.get() > 0);
        service.cancelDownload(url);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, status(url));
        // Fewer than 40 chunks sent means the transfer stopped before the end.
        assertTrue(sent.get() < AUDIO.length / 500);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelActsOnlyOnRequestsMadeUpToItsTime() throws Exception {
        String url = base + "/a.mp3", old = tmp.getRoot() + "/old", later = tmp.getRoot() + "/later";
        // A cancel stamped 2000 comes first; the request stamped 2000 falls within its time and
        // the one stamped 3000 does not.
        host.deliver(request(url, 2000).setAction(DOWNLOADER + "action.CANCEL"), false);
        host.deliver(request(url, 2000).putExtra(EXTRA + "TO_PATH", old), false);
        // Only this last delivery waits, so the worker handles all three queued intents in order.
        host.deliver(request(url, 3000).putExtra(EXTRA + "TO_PATH", later), true);
        assertTrue(events.contains("FileDownloader.CANCELLED:" + old));
        assertFalse(new File(old).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(later).toPath()));
        // One request in all: the cancelled download never reached the server.
        assertEquals(1, hits.get());
    }

    private Intent request(String url, long time) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", time);
    }

    @Test
    public void cutTransferEndsInErrorWithoutFile() {
        String url = base + "/slow.mp3";
        host.service(AudioCacheService.class).downloadUrl(url);
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        host.await(() -> sent.get() > 0);
        // Stopping the server cuts the slow response midway.
        server.stop(0);
        // Polls because the failure is handled on the worker thread.
        host.await(() -> status(url) != CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.ERROR, status(url));
        assertEquals(0, dir.list().length);
    }
}
