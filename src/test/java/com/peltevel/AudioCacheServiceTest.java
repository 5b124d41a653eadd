/*
 * Exercises AudioCacheService and FileDownloader against a real loopback HttpServer on a free
 * port, with AsyncTask work run inline so each host.run() finishes a request before the
 * assertions. The handler counts hits and serves one short body: an HTML content type for /page, a
 * 404 for /missing, and cancel commands sent mid-response for /cancel.mp3 and /first.mp3. Tests
 * drive the service through intents via send or through direct calls, then check its lookups, the
 * files on disk and the broadcasts the shadow application records. Saving, loading and switching
 * cache files, and parcelling AudioCacheMap, are covered as well.
 */
package com.peltevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every extra key; the actions and broadcasts use their own prefixes.
     */
    private static final String X = "com.peltevel.extra.";
    /**
     * A few bytes starting with the ID3 tag header, served for every path and written by cached().
     */
    private static final byte[] MP3 = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    /**
     * Counts the requests the server receives, so a test can show that nothing was fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private ServiceHost host;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Background work runs on the test's thread, its results on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cancel.mp3")) // the user cancels while the response is on its way
                cancel(base + path);
            if (path.equals("/first.mp3")) { // song.mp3 is queued behind it, then cancelled
                // Direct onStartCommand calls, not startService, so the queueing and the cancel
                // take effect while this response is still pending.
                host.service(FileDownloader.class).onStartCommand(new Intent(host.app, FileDownloader.class).putExtra(
                        X + "FROM_URI", base + "/song.mp3").putExtra(X + "TO_PATH", service.generatePath(base + "/song.mp3")), 0, 0);
                cancel(base + "/song.mp3");
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
            // The content length always matches the body; only /missing gets a 404, and /page
            // differs only by its content type, so each refusal has exactly one cause.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, MP3.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(MP3);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void cancel(String uri) {
        // Goes straight to the downloader's onStartCommand, so the cancel applies without waiting
        // for host.run.
        host.service(FileDownloader.class).onStartCommand(new Intent("com.peltevel.FileDownloader.action.CANCEL",
                null, host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri), 0, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        // host.run processes the command, so its results exist when send returns.
        host.app.startService(new Intent("com.peltevel.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(X + extra, value));
        host.run();
    }

    // The last broadcast with the action, or null
    private Intent broadcast(String action) {
        // Scans every recorded broadcast, so the latest one with the action wins.
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (intent.getAction().equals("com.peltevel.AudioCache.broadcast." + action)) found = intent;
        return found;
    }

    // An item already downloaded: its file with the served bytes
    private String cached(String uri) throws Exception {
        String path = service.generatePath(uri);
        // generatePath only names the file; its parent directories may not exist yet.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), MP3);
        // Path and flag are set directly on the service, with no request to the server.
        service.setPath(uri, path);
        service.setCached(uri, true);
        return path;
    }

    @Test
    public void downloadCachesTheServedFile() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        String path = service.getPath(uri);
        assertArrayEquals(MP3, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // DOWNLOADED after a fresh fetch, unlike READY for an item found already cached.
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        // DOWNLOADED carries the target path, while DOWNLOADING carries the source URI.
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(uri, broadcast("DOWNLOADING").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void cachedFileIsFetchedAgainOnlyWhenOverwriting() throws Exception {
        String uri = base + "/song.mp3";
        String path = cached(uri);
        // Second argument false, third true; the broadcast below shows the third arrives as
        // AUTOPLAY.
        assertTrue(service.downloadFile(uri, false, true));
        host.run();
        Intent intent = broadcast("ALREADY_IN_CACHE");
        assertEquals(path, intent.getStringExtra(X + "TO_PATH"));
        assertTrue(intent.getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        // Zero hits: the cached file is reported without any request.
        assertEquals(0, hits.get());
        // Asked to overwrite: fetched again, and the downloader is told so
        Files.write(new File(path).toPath(), new byte[] {0});
        assertTrue(service.downloadFile(uri, true, false));
        // peek leaves the start request queued, so host.run still delivers it.
        assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra(X + "OVERWRITE", false));
        host.run();
        assertArrayEquals(MP3, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = cached(uri);
        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(path, broadcast("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void downloadCancelledWhileWaitingInTheQueueIsNotFetched() throws Exception {
        String uri = base + "/song.mp3";
        service.downloadFile(base + "/first.mp3", false, false);
        host.run();
        assertTrue(service.isCached(base + "/first.mp3"));
        // No file at song.mp3's path: the cancelled queue entry was dropped, not fetched.
        assertFalse(new File(service.generatePath(uri)).exists());
        // Asked for again, it is fetched
        service.downloadFile(uri, false, false);
        host.run();
        assertArrayEquals(MP3, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void refusedResponsesEndInError() {
        // An HTML content type and a 404 must both end in ERROR, with no file and nothing cached.
        for (String uri : new String[] {base + "/page", base + "/missing"}) {
            // Cleared each round so broadcast() sees only this URI's broadcasts.
            shadowOf(host.app).clearBroadcastIntents();
            send("DOWNLOAD", "FROM_URI", uri);
            assertNotNull(uri, broadcast("ERROR"));
            assertNull(uri, broadcast("DOWNLOADED"));
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // getPath still answers for a failed item, but no file may exist there.
            assertFalse(new File(service.getPath(uri)).exists());
        }
        // broadcast() returns the last ERROR, which belongs to /missing, the second URI.
        assertTrue(broadcast("ERROR").getStringExtra(X + "FILE").isEmpty()); // 404: no message
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String uri = base + "/cancel.mp3";
        service.downloadFile(uri, false, false);
        host.run();
        // The cancel arrives during the response, so the download ends CANCELLED, announced by
        // STATUS_CHANGE.
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertEquals("CANCELLED", broadcast("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertNull(broadcast("DOWNLOADED"));
        service.setStatus(uri, CacheStatus.DOWNLOADING); // the bound cancel names FileDownloader
        service.cancelDownload(uri);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        // The cancel intent carries the URI being cancelled.
        assertEquals(uri, cancel.getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String uri = base + "/song.mp3";
        // Progress 42, so the reloaded value can be told apart from the 7 set after saving.
        service.setItem(uri, 42, CacheStatus.DOWNLOADED);
        service.setPath(uri, "/x/song");
        service.setCached(uri, true);
        // The map in use before saving, kept to show the load replaces it.
        CacheMap saved = service.cache;
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));
        service.setProgress(uri, 7); // after the save: the load must not see it
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", broadcast("LOADED").getStringExtra(X + "FILENAME"));
        // Loading puts a new map object in place instead of editing the old one.
        assertNotSame(saved, service.cache);
        CacheItem item = service.getItem(uri);
        assertEquals(42, item.progress);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals("/x/song", item.path);
        assertTrue(item.cached);
        // A corrupt file (an item's status is garbled): an error, the loaded cache kept
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString(uri);
        parcel.writeInt(0);
        parcel.writeString("DOWNL");
        // Mode 0 is MODE_PRIVATE, the app's own files, where LOAD_CACHE finds files by name.
        try (OutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(parcel.marshall());
        }
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        assertNotNull(broadcast("ERROR"));
        // Still cached: the failed load left the earlier map in place.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void switchingCachesSavesTheLoadedOneThenLoadsTheNext() {
        service.switchCache("a.dat"); // nothing loaded yet: a loads (no file: empty)
        host.run();
        // Marked only in a.dat's cache.
        service.setCached(base + "/song.mp3", true);
        service.switchCache("b.dat");
        host.run();
        // Switching first saved a.dat, then loaded b.dat, which has no file and so starts empty.
        assertEquals("a.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("b.dat", broadcast("LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(service.isCached(base + "/song.mp3"));
        service.switchCache("a.dat");
        host.run();
        // Back on a.dat, its saved flag returns.
        assertTrue(service.isCached(base + "/song.mp3"));
    }

    @Test
    public void cacheMapSurvivesAParcel() {
        // Parcelled inside a Bundle; the class loader lets readBundle rebuild AudioCacheMap.
        AudioCacheMap map = new AudioCacheMap();
        map.setItem("a", 3, CacheStatus.QUEUED);
        map.setPath("b", "/b");
        map.setCached("b", true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("map", map);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel, since reading starts at the current position, which is the end after
        // writing.
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(AudioCacheMap.class.getClassLoader());
        parcel.recycle();
        AudioCacheMap copy = read.getParcelable("map");
        // A distinct object, rebuilt from the parcel.
        assertNotSame(map, copy);
        assertEquals(3, copy.getItem("a").progress);
        assertEquals(CacheStatus.QUEUED, copy.getStatus("a"));
        // Only progress and status were set for a, so it is not cached, and c was never added.
        assertFalse(copy.isCached("a"));
        assertEquals("/b", copy.getPath("b"));
        assertTrue(copy.isCached("b"));
        assertFalse(copy.contains("c"));
    }
}
