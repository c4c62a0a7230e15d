/*
 * Exercises AudioCacheService against a local HTTP server whose response body is the request path,
 * so each cached file's contents name the URL it came from. The service is bound as the app binds
 * it and used through its CacheApi, with cache map "cur" current. Intents go in through
 * host.start, and results are checked through recorded local broadcasts, files in the cache
 * directory and the API. The tests cover download, reuse, delete, saving and reloading the map,
 * downloads that finish after the current map changes, refused content, and merging another saved
 * map.
 */
package com.gallevik.gaza.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the package, broadcast actions and extras, matching the ones TrackLoader uses.
     */
    private static final String P = "com.gallevik.gaza.Ringtones.", B = P + "AudioCache.broadcast.", E = P + "extra.";
    private HttpServer server;
    /**
     * Volatile because the server's handler thread counts requests that the test thread reads.
     */
    private volatile int hits;
    private RunApp host;
    private AudioCacheService svc;
    private CacheApi api;

    @Before
    public void setUp() throws IOException {
        server = RunApp.serve(x -> {
            String path = x.getRequestURI().getPath();
            hits++;
            // Paths ending in .html are served as text/html and the rest as audio/wav; the
            // refused-type test relies on this.
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // Paths starting with /missing get 404, but the body is still the path, at that
            // length.
            x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.length());
            x.getResponseBody().write(path.getBytes());
            x.close();
        });
        host = new RunApp();
        open();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop(0);
    }

    /** The service bound as the app binds it, with cache file "cur" current. */
    @SuppressWarnings("unchecked")
    private void open() {
        svc = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder whose service is the AudioCacheService itself, cast to
        // CacheApi, so api and svc are one object.
        api = (CacheApi) ((ServiceBinder<AudioCacheService>) svc.onBind(null)).getService();
        svc.setCurrentFile("cur", false);
        host.run();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent cache(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, RunApp.app(), AudioCacheService.class)
                .putExtra(E + "FROM_URI", url);
    }

    private static File file(String name) {
        // A map built with null gives the cache directory; file("a.wav") equals the TO_PATH the
        // service reports.
        return new File(new AudioCacheMap(null).getDirectory(), name);
    }

    @Test
    public void downloadsNewUrl() throws IOException {
        List<Intent> got = RunApp.record(B + "DOWNLOADED");
        String u = url("a.wav");
        host.start(cache("DOWNLOAD", u));
        // The file holds the served body, which is the request path.
        assertEquals("/a.wav", new String(Files.readAllBytes(file("a.wav").toPath())));
        assertEquals(1, got.size());
        assertEquals(u, got.get(0).getStringExtra(E + "FROM_URI"));
        assertEquals(file("a.wav").getPath(), got.get(0).getStringExtra(E + "TO_PATH"));
        assertTrue(api.isCached(u));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(u).status);
    }

    @Test
    public void cachedUrlIsAlreadyInCache() {
        String u = url("a.wav");
        host.start(cache("DOWNLOAD", u));
        List<Intent> got = RunApp.record(B + "ALREADY_IN_CACHE", B + "DOWNLOADED");
        host.start(cache("DOWNLOAD", u));
        // The second request is answered from the cache: one ALREADY_IN_CACHE broadcast with the
        // same path, no DOWNLOADED, and still a single server hit.
        assertEquals(1, got.size());
        assertEquals(B + "ALREADY_IN_CACHE", got.get(0).getAction());
        assertEquals(file("a.wav").getPath(), got.get(0).getStringExtra(E + "TO_PATH"));
        assertEquals(1, hits);
        // With nothing downloaded, the service is no longer in the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() {
        String u = url("a.wav");
        host.start(cache("DOWNLOAD", u));
        List<Intent> got = RunApp.record(B + "DELETED");
        host.start(cache("DELETE", u));
        assertFalse(file("a.wav").exists());
        assertFalse(api.isCached(u));
        assertEquals(1, got.size());
        assertEquals(u, got.get(0).getStringExtra(E + "FROM_URI"));
    }

    @Test
    public void savedCacheLoadsInNewProcess() {
        String u = url("a.wav");
        // Set directly through the API, with no download, so only map entries are saved.
        api.setDownloaded(u, true);
        api.setPriority(u, 7);
        List<Intent> got = RunApp.record(B + "SAVED");
        host.start(cache("SAVE_CACHE", null));
        // SAVED names the current map's file.
        assertEquals("cur", got.get(0).getStringExtra(E + "FILENAME"));
        host.stop();
        // A new host followed by open() reloads "cur", which still marks the URL cached, with
        // priority 7.
        host = new RunApp();
        open();
        assertTrue(api.isCached(u));
        assertEquals(7, api.getItem(u).priority);
    }

    @Test
    public void changeDuringSaveIsSavedAgain() throws InterruptedException {
        List<Intent> got = RunApp.record(B + "SAVED");
        svc.onStartCommand(cache("SAVE_CACHE", null), 0, 1);
        // The 2 ms pause lets the save on the service's thread start before the change, so the
        // change falls during or after it.
        Thread.sleep(2);
        api.setStatus(url("a.wav"), CacheItem.Status.READY);
        host.run();
        host.start(cache("SAVE_CACHE", null).putExtra(E + "ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED still saves, so a change made during a save counts as unsaved.
        assertEquals(2, got.size());
    }

    @Test
    public void downloadForOtherFileReachesItThroughUpdater() throws IOException {
        String u = url("a.wav");
        List<Intent> got = RunApp.record(B + "DOWNLOADED");
        api.download(u);
        // Switching to "other" before the download finishes sends the result to the saved "cur"
        // map, not the current one, yet DOWNLOADED is still broadcast.
        svc.setCurrentFile("other", false);
        host.run();
        assertFalse(api.contains(u));
        assertTrue(AudioCacheMap.load(RunApp.app(), "cur").isCached(u));
        assertEquals(u, got.get(0).getStringExtra(E + "FROM_URI"));
    }

    @Test
    public void failedDownloadForOtherFileEndsIt() {
        String u = url("missing.wav");
        api.download(u);
        svc.setCurrentFile("other", false);
        host.run();
        // A 404 for a download that belongs to a map no longer current still ends the service's
        // foreground work.
        assertTrue(shadowOf(svc).isForegroundStopped());
        api.download(u);
        host.run();
        // The failure was not kept as cached, so a second download asks the server again, for 2
        // hits.
        assertEquals(2, hits);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        List<Intent> got = RunApp.record(B + "STATUS_CHANGE", B + "ERROR");
        // A refused type and a 404 each give three broadcasts. The middle one is a STATUS_CHANGE
        // with status ERROR and FILE set to the URL, which TrackLoader reacts to. The last is
        // ERROR, and no file is kept.
        for (String name : new String[] {"page.html", "missing.wav"}) {
            String u = url(name);
            got.clear();
            host.start(cache("DOWNLOAD", u));
            assertEquals(3, got.size());
            assertEquals("ERROR", got.get(1).getStringExtra(E + "STATUS"));
            assertEquals(u, got.get(1).getStringExtra(E + "FILE"));
            assertEquals(B + "ERROR", got.get(2).getAction());
            assertTrue(got.get(2).getStringExtra(E + "FILE").contains(u));
            assertFalse(file(name).exists());
        }
    }

    @Test
    public void loadingMissingCacheIsError() {
        List<Intent> got = RunApp.record(B + "ERROR", B + "LOADED");
        // No saved "cur" exists, so loading sends ERROR and no LOADED.
        host.start(cache("LOAD_CACHE", null));
        assertEquals(1, got.size());
        assertEquals(B + "ERROR", got.get(0).getAction());
    }

    @Test
    public void mergeAndDeleteAdoptsOtherMap() throws IOException {
        String x = url("x.wav"), y = url("y.wav"), z = url("z.wav");
        host.start(cache("DOWNLOAD", x));
        api.setPriority(z, 1);
        File kept = file("kept.wav");
        Files.write(kept.toPath(), new byte[1]);
        // Builds map "old": x points at the existing file kept.wav and is marked downloaded, and y
        // has priority 2.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(x, kept.getPath());
        old.setDownloaded(x, true);
        old.setPriority(y, 2);
        old.save(RunApp.app(), "old");
        // Merge-and-delete goes through AudioCacheLoader, not the service.
        List<Intent> got = RunApp.record(B + "DELETED", B + "LOADED");
        host.start(new Intent(RunApp.app(), AudioCacheLoader.class)
                .putExtra(E + "FILENAME", "old").putExtra(E + "MERGE_AND_DELETE", true));
        assertEquals(2, got.size());
        // The file x downloaded into "cur" is deleted in favour of the kept file from "old".
        assertEquals(file("x.wav").getPath(), got.get(0).getStringExtra(E + "TO_PATH"));
        assertFalse(file("x.wav").exists());
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), api.getPath(x));
        // y comes from "old" and z stays from "cur"; the merged map is the one registered as
        // "cur".
        assertTrue(api.contains(y) && api.contains(z));
        assertTrue(AudioCacheService.getCacheMap("cur").contains(y));
        // "old" is unregistered and its file removed, and later lookups report it as not found.
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(RunApp.app().getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.wasNotFound(RunApp.app(), "old"));
    }
}
