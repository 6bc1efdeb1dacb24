package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs against a small HTTP server on this machine: download, cancel, delete,
 * save and load, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] TONE = new byte[20000];

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.createContext("/page.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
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
        cache = service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Hands each started intent to its service, runs main-looper work, until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                return true;
        }
        return false;
    }

    private Intent request(String action, String extra, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private String downloaded(String uri) throws Exception {
        app.startService(request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        return cache.getFilePath(uri);
    }

    @Test
    public void bindingLoadsTheCacheFileAndSavesItWhenTheServiceEnds() throws Exception {
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent(app, AudioCacheService.class));
        ((AudioCacheService) binder.serviceRef.get()).loadCache("screen_cache.dat");
        await(() -> broadcast(AudioCacheService.ACTION_CACHE_LOADED));
        assertEquals("screen_cache.dat", cache.cacheFileName);
        assertFalse(new File(app.getFilesDir(), "screen_cache.dat").exists());

        cache.onDestroy();
        await(() -> new File(app.getFilesDir(), "screen_cache.dat").exists());
    }

    @Test
    public void downloadBringsTheServedFileIntoTheCacheFolder() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        assertTrue(path.startsWith(cache.getCacheDirPath() + "/"));
        assertEquals(TONE.length, Files.readAllBytes(new File(path).toPath()).length);
        assertTrue(cache.isCached(uri));
        assertTrue(broadcast(AudioCacheService.ACTION_FILE_DOWNLOADED));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = base + "/tone.ogg";
        downloaded(uri);
        assertTrue(cache.download(uri, false, true));
        await(() -> broadcast(AudioCacheService.ACTION_FILE_ALREADY_IN_CACHE));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        String uri = base + "/slow.ogg";
        cache.download(uri, false, false);
        await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        cache.startService(new Intent("com.jaldevio.airport.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        app.startService(request(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> broadcast(AudioCacheService.ACTION_FILE_DELETED));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void savedRecordsComeBackInANewService() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        app.startService(request(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        await(() -> broadcast(AudioCacheService.ACTION_CACHE_SAVED));

        services.remove(AudioCacheService.class).destroy();
        cache = service(AudioCacheService.class);
        assertFalse(cache.contains(uri));
        app.startService(request(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        await(() -> cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = base + "/page.ogg";
        cache.download(uri, false, false);
        await(() -> cache.getStatus(uri) == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(broadcast(AudioCacheService.ACTION_GENERIC_ERROR));
    }

    @Test
    public void failedDeleteBroadcastsUnableToDelete() throws Exception {
        String uri = base + "/tone.ogg";
        String path = downloaded(uri);
        assertTrue(new File(path).delete());
        assertTrue(new File(path, "inside").mkdirs());
        cache.delete(uri);
        String message = app.getString(R.string.unable_to_delete_file, path);
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> message.equals(i.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE))));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void unreadableCacheFileEndsTheLoadInError() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.dat"))) {
            out.write(new byte[] {1, 2, 3});
        }
        cache.loadCache("bad.dat");
        await(() -> broadcast(AudioCacheService.ACTION_GENERIC_ERROR));
        assertEquals("", cache.cacheFileName);
        assertFalse(broadcast(AudioCacheService.ACTION_CACHE_LOADED));
    }
}
