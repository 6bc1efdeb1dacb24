/*
 * Each test gets a fresh local HTTP server on a free port with three endpoints: a 20000-byte audio
 * body, an HTML body under an audio name, and an audio body trickled out over about ten seconds.
 * Work is started through the application or called on the service directly. await then spins the
 * main looper until a status, file or broadcast shows up. Host supplies the service instance, the
 * list of started intents and the broadcast checks.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs against a small HTTP server on this machine: download, cancel, delete,
 * save and load, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only its length is compared after a download, so its contents never matter.
     */
    private static final byte[] TONE = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // Declares the exact length, so the client receives a complete 20000-byte body.
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        // Serves HTML under an .ogg name; htmlAnswerEndsInError expects the cache to reject it.
        server.createContext("/page.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // With HttpServer a length of 0 means chunked streaming, so no length is declared.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            // 200 chunks of 512 bytes sent 50 ms apart take about 10 s for 102400 bytes, long
            // enough for a cancel to land mid-transfer; errors such as a closed connection end the
            // handler quietly.
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[512]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tests read state from this instance after starting intents through app, so it must be
        // the instance those intents reach.
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops with no delay so that the port is freed at once.
        server.stop(0);
    }

    /** Runs main-looper work, where started services get their intents, until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // Ten-second deadline; the condition is checked after each idle, so one that already holds
        // returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Intent request(String action, String extra, String value) {
        // An explicit intent naming the service class, carrying one string extra.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private String downloaded(String uri) throws Exception {
        app.startService(request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri));
        // Waits for DOWNLOADED, then returns the path the cache assigned.
        await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        return cache.getFilePath(uri);
    }

    @Test
    public void bindingFromThePlayerScreenLoadsItsCacheFileAndSavesItWhenTheServiceEnds() throws Exception {
        Robolectric.buildActivity(Audio196804.class).setup();
        // The cache file is named after the binding screen: Audio196804 followed by _cache.dat.
        File file = new File(app.getFilesDir(), "Audio196804_cache.dat");
        await(() -> "Audio196804_cache.dat".equals(cache.cacheFileName));
        // Nothing is written while the service runs; the file appears only after onDestroy.
        assertFalse(file.exists());

        cache.onDestroy();
        await(file::exists);
    }

    @Test
    public void downloadBringsTheServedFileIntoTheCacheFolder() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        // Downloads land directly inside the cache folder.
        assertTrue(path.startsWith(cache.getCacheDirPath() + "/"));
        // The whole body arrived: 20000 bytes.
        assertEquals(TONE.length, Files.readAllBytes(new File(path).toPath()).length);
        assertTrue(cache.isCached(uri));
        assertTrue(Host.broadcast(AudioCacheService.ACTION_FILE_DOWNLOADED));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = base + "/tone.ogg";
        downloaded(uri);
        // Asking again for a cached uri still returns true; the service answers ALREADY_IN_CACHE
        // and the status stays READY.
        assertTrue(cache.download(uri, false, true));
        await(() -> Host.broadcast(AudioCacheService.ACTION_FILE_ALREADY_IN_CACHE));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        String uri = base + "/slow.ogg";
        cache.download(uri, false, false);
        // Cancels only after the transfer has begun, so the cancel interrupts a running download.
        await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        // The cancel goes to FileDownloader by its action string, with the uri in the cache's
        // extra.
        cache.startService(new Intent("com.jaldevio.airport.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(uri));
        // The partial file is removed along with the cached state.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFileEvenOffline() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        // Clears the active network to show that deleting does not depend on connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(request(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> Host.broadcast(AudioCacheService.ACTION_FILE_DELETED));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After deletion the record stays, with status READY, but no longer counts as cached.
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void savedRecordsComeBackInANewService() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        app.startService(request(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        await(() -> Host.broadcast(AudioCacheService.ACTION_CACHE_SAVED));

        cache.onDestroy();
        // Dropping the stored instance makes the next Host.service call give a fresh one, checked
        // empty below.
        Host.services.remove(AudioCacheService.class.getName());
        cache = Host.service(AudioCacheService.class);
        assertFalse(cache.contains(uri));
        app.startService(request(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        await(() -> cache.isCached(uri));
        // The reloaded record keeps the original path and its DOWNLOADED status.
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        String uri = base + "/tone.ogg";
        downloaded(uri);
        // Save and load are called back to back; the last started intent is still for
        // AudioCacheSaver, so the load did not start an intent of its own while the save was
        // pending.
        cache.saveCache("saved.dat");
        cache.loadCache("saved.dat");
        assertEquals(AudioCacheSaver.class.getName(), Host.started.get(Host.started.size() - 1).getComponent().getClassName());
        await(() -> Host.broadcast(AudioCacheService.ACTION_CACHE_LOADED));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = base + "/page.ogg";
        cache.download(uri, false, false);
        // An HTML answer fails the download: ERROR status, no cached record and no file left.
        await(() -> cache.getStatus(uri) == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(Host.broadcast(AudioCacheService.ACTION_GENERIC_ERROR));
    }

    @Test
    public void failedDeleteBroadcastsUnableToDelete() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        // Replacing the file with a non-empty directory of the same name makes File.delete fail
        // inside the service.
        assertTrue(new File(path).delete());
        assertTrue(new File(path, "inside").mkdirs());
        cache.delete(uri);
        // The expected message is the unable_to_delete_file string formatted with the path.
        String message = app.getString(R.string.unable_to_delete_file, path);
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> message.equals(i.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE))));
        // A failed delete leaves the record cached.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void unreadableCacheFileEndsTheLoadInError() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.dat"))) {
            // Three bytes that cannot be read as a saved cache.
            out.write(new byte[] {1, 2, 3});
        }
        cache.loadCache("bad.dat");
        await(() -> Host.broadcast(AudioCacheService.ACTION_GENERIC_ERROR));
        // A failed load resets cacheFileName to empty and sends no CACHE_LOADED.
        assertEquals("", cache.cacheFileName);
        assertFalse(Host.broadcast(AudioCacheService.ACTION_CACHE_LOADED));
    }
}
