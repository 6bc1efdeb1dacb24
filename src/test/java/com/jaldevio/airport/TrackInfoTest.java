/*
 * Exercises the track info tasks under Robolectric. AssetInfoTask and FileInfoTask read tags
 * seeded into the shadow metadata retriever. RemoteInfoTask fetches a status page from a local
 * HttpServer and reports through the listener. Every callback appends to the shared results list.
 * awaitResults alternates sleeping with running the main looper, so results posted back to the
 * main thread get delivered. serve starts the server, and stopServer shuts it after each test.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks: tags of a local track, a live stream's 7.html status, cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Collects what the callbacks deliver, in order: TrackInfo or StreamInfo objects, and status
     * strings made of a message, a space and a code.
     */
    private final List<Object> results = new ArrayList<>();
    private final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onStatus(String message, int code) {
            // A status becomes a single string, for example the stream URI followed by " -1".
            results.add(message + " " + code);
        }
    };
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that stop the server themselves set the field to null, so it is not stopped twice.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTaskReadsTagsOfTheAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("runway_hum.ogg");
        // The metadata is keyed by the same descriptor, offset and length that the task receives,
        // so the shadow retriever can match it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ground Crew");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Apron");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        new AssetInfoTask(results::add).execute(afd);
        TrackInfo info = (TrackInfo) awaitResults(1).get(0);

        assertEquals("Ground Crew", info.artist);
        assertEquals("Apron", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void fileTaskReadsTagsOfFileUri() throws Exception {
        // Tags are registered under the plain path while the task receives a file URI. The test
        // therefore passes only if the task reads the path part of that URI.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/taxiway.ogg",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tower");

        new FileInfoTask(results::add).execute("file:///sdcard/Music/taxiway.ogg");
        TrackInfo info = (TrackInfo) awaitResults(1).get(0);

        assertEquals("Tower", info.artist);
        // A tag that has no value comes back as an empty string rather than null.
        assertEquals("", info.album);
    }

    @Test
    public void liveTaskReadsSongAndListenersFromStatusPage() throws Exception {
        // The first six comma-separated numbers are current listeners, online, peak, max, total
        // and bitrate. Everything after the sixth comma, commas included, is the title.
        String uri = serve("<html><body>12,1,40,100,35,128,Gate 7, Last Call, Live</body></html>", null);

        new RemoteInfoTask(streamListener).execute(uri);
        StreamInfo info = (StreamInfo) awaitResults(1).get(0);

        assertEquals("Gate 7, Last Call, Live", info.getTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(35, info.totalListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void serverDownReportsUriThenEmptyInfo() throws Exception {
        String uri = serve("", null);
        // Stopping the server right after learning its port makes the request fail to connect;
        // setting it to null keeps stopServer from stopping it again.
        server.stop(0);
        server = null;

        new RemoteInfoTask(streamListener).execute(uri);

        // A failure is reported twice: first the URI with a code, then the shared empty info,
        // which is checked by identity.
        assertEquals(uri + " -1", awaitResults(2).get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void answerOtherThanStatusPageReportsBadAnswer() throws Exception {
        // A page without the comma-separated numbers is reported with -3 rather than the -1 used
        // when the server is down.
        String uri = serve("<html><body>Welcome aboard</body></html>", null);

        new RemoteInfoTask(streamListener).execute(uri);

        assertEquals(uri + " -3", awaitResults(2).get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks on the latch, so the request is still open when the task is
        // cancelled.
        String uri = serve("<html><body>1,1,1,1,1,128,Song</body></html>", release);

        RemoteInfoTask task = new RemoteInfoTask(streamListener);
        task.execute(uri);
        // cancel returns true because the task has not finished yet; the latch is released
        // afterwards so the server thread can end.
        assertTrue(task.cancel(true));
        release.countDown();
        // Gives any late callback time to be posted and run before the test checks that none
        // arrived.
        idle(500);

        assertTrue(task.isCancelled());
        assertTrue(results.isEmpty());
    }

    /** Serves the page as /7.html, each answer waiting for the latch when one is given. */
    private String serve(String page, CountDownLatch latch) throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (latch != null) {
                    // The wait is capped at five seconds, so a latch that is never released cannot
                    // hold the server thread indefinitely.
                    latch.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html has a handler. The success test therefore relies on the task requesting
        // that path on the same host and port as the /stream URI.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private List<Object> awaitResults(int count) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about ten seconds. It then fails if the count
        // differs, including when more results arrived than expected.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            idle(20);
        }
        assertEquals(count, results.size());
        return results;
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // Runs the work posted to the main looper, where the task callbacks land.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
