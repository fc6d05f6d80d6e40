/*
 * Checks VideoDownloader against a loopback HttpServer whose paths answer with a body, a redirect,
 * a redirect to itself, or a failure followed by success. hits counts every request, and the
 * callback records each result after asserting that it arrived on the main looper. awaitResult
 * advances the main looper until a result shows up, and every test releases the downloader and
 * stops the server afterwards.
 */
package ads.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoDownloaderTest {
    private HttpServer server;
    private String base;
    private File target;
    /**
     * Counts requests across all paths; /flaky also reads it so that only the first request fails.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<String> results = new ArrayList<>();
    private final VideoDownloader downloader = new VideoDownloader();
    /**
     * Each callback asserts the main looper, so a result delivered from a worker thread fails the
     * test.
     */
    private final VideoDownloader.DownloadCallback callback = new VideoDownloader.DownloadCallback() {
        @Override
        public void onSuccess(String localPath) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(localPath);
        }

        @Override
        public void onFailure() {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add("failure");
        }
    };

    private static void reply(HttpExchange ex, int status, String location, String body) throws java.io.IOException {
        if (location != null) ex.getResponseHeaders().set("Location", location);
        // A length of -1 tells HttpServer there is no body; body.length() equals the byte count
        // only because every body here is ASCII.
        ex.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
        ex.getResponseBody().write(body.getBytes());
        ex.close();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video", ex -> { hits.incrementAndGet(); reply(ex, 200, null, "VIDEO"); });
        server.createContext("/redirect", ex -> { hits.incrementAndGet(); reply(ex, 302, "/video", ""); });
        server.createContext("/loop", ex -> { hits.incrementAndGet(); reply(ex, 302, "/loop", ""); });
        // The first request gets 500 and every later one gets 200.
        server.createContext("/flaky", ex -> reply(ex, hits.incrementAndGet() == 1 ? 500 : 200, null, "VIDEO"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ads/v.mp4");
    }

    @After
    public void tearDown() {
        downloader.release();
        server.stop(0);
    }

    private void awaitResult() throws InterruptedException {
        // Runs up to 200 rounds of a 20 ms real sleep and 100 ms of looper time, stopping at the
        // first result; it does not assert, so each test checks results itself.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void downloadsThroughRedirectIntoTarget() throws Exception {
        downloader.startDownload(base + "/redirect", target, callback);
        awaitResult();
        assertEquals(List.of(target.getAbsolutePath()), results);
        assertEquals("VIDEO", new String(Files.readAllBytes(target.toPath())));
        // No .tmp file is left beside the target after success.
        assertFalse(new File(target.getPath() + ".tmp").exists());
        // Two hits: the /redirect request and the /video request it points to.
        assertEquals(2, hits.get());
    }

    @Test
    public void retriesFailureThenSucceeds() throws Exception {
        downloader.startDownload(base + "/flaky", target, callback);
        awaitResult();
        assertEquals(List.of(target.getAbsolutePath()), results);
        // The 500 is retried once and the second request succeeds, so exactly two requests reach
        // /flaky.
        assertEquals(2, hits.get());
    }

    @Test
    public void redirectLoopFailsOnceAfterThreeAttempts() throws Exception {
        downloader.startDownload(base + "/loop", target, callback);
        awaitResult();
        // The callback fires once, with failure, after all attempts.
        assertEquals(List.of("failure"), results);
        // Each attempt makes the first request plus five hops.
        assertEquals(18, hits.get());
        // Three attempts of 1 + 5 requests give the 18 hits, and nothing is written to the target.
        assertFalse(target.exists());
    }

    @Test
    public void invalidateRequestsDropsPendingCallback() throws Exception {
        downloader.startDownload(base + "/video", target, callback);
        // Waits up to about four seconds for the file to appear, then 100 ms more, without idling
        // the main looper, so a result posted there has not run yet.
        for (int i = 0; i < 200 && !target.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        downloader.invalidateRequests();
        // Two seconds of looper time would run any result still posted; results staying empty
        // shows that invalidateRequests dropped it, although the file remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(target.exists());
        assertTrue(results.isEmpty());
    }
}
