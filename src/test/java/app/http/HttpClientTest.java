/*
 * Drives HttpClient against a local HttpServer that each test starts on a free loopback port. One
 * endpoint echoes the request back, one always fails with status 500, and one stalls only on its
 * first call. The tests check query building, headers and bodies. They also check that a timed-out
 * call is retried while an HTTP error status comes back without a retry, and how refused
 * connections and rejected certificate pins surface through doRequest and through get. The hit
 * counters are instance fields, so they start at zero in every test, because JUnit creates a new
 * instance for each test method.
 */
package app.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Counts calls to /fail, so a test can prove that an error status was fetched once and not
     * retried.
     */
    private final AtomicInteger failHits = new AtomicInteger();
    /**
     * Counts calls to /slow. Only the first call stalls, so this count tells how many attempts the
     * client made.
     */
    private final AtomicInteger slowHits = new AtomicInteger();

    /**
     * The Content-Length comes from the UTF-8 byte count rather than the character count, so
     * non-ASCII text is framed correctly. close ends the exchange, so the client's read returns.
     */
    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Registers the same three endpoints on a plain or a TLS server. The cached thread pool lets
     * the retry of /slow be served while the first handler is still sleeping.
     */
    private HttpServer start(HttpServer s) {
        // Joins the method, raw query, body, Content-Type and X-Test with single spaces, and a
        // missing part prints as null. For example, a bodyless GET gives "GET v=1&a=x+y  null h1",
        // where the empty body leaves two spaces in a row.
        s.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                + ex.getRequestHeaders().getFirst("Content-Type") + " " + ex.getRequestHeaders().getFirst("X-Test")));
        s.createContext("/fail", ex -> { failHits.incrementAndGet(); reply(ex, 500, "err"); });
        s.createContext("/slow", ex -> {
            // Only the first call sleeps, for 1500 ms. That is longer than the 500 ms read timeout
            // the test sets, so the first attempt times out and the second one answers at once.
            if (slowHits.incrementAndGet() == 1) {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            }
            reply(ex, 200, "ok");
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port that was actually
        // bound.
        server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for exchanges still running, such as a /slow
        // handler that is sleeping.
        server.stop(0);
    }

    @Test
    public void getWithParamsAndPostWithBody() {
        HttpClient client = new HttpClient().addHeader("X-Test", "h1");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        // The params are appended after the URL's own query with an &, and the space in "x y" is
        // form-encoded as +.
        HttpResponse get = client.get(base + "/echo?v=1", params);
        assertEquals(200, get.getStatusCode());
        assertEquals("GET v=1&a=x+y  null h1", get.getBodyAsString());

        // The POST has no query, so getRawQuery gives null. The given content type arrives as
        // Content-Type, and the client-wide X-Test header is sent on this request too.
        HttpResponse post = client.post(base + "/echo", "text/plain", "hello".getBytes());
        assertEquals("POST null hello text/plain h1", post.getBodyAsString());
    }

    @Test
    public void retriesAfterTimeoutButReturnsHttpErrorAsIs() {
        HttpClient client = new HttpClient();
        client.setReadTimeout(500);
        // With the 500 ms read timeout, the first attempt times out. get retries, and the second
        // attempt succeeds, so the server counts two hits.
        HttpResponse slow = client.get(base + "/slow", null);
        assertEquals("ok", slow.getBodyAsString());
        assertEquals(2, slowHits.get());

        // A 500 status is a response rather than a failure, so get returns it as it is after a
        // single attempt.
        HttpResponse fail = client.get(base + "/fail", null);
        assertEquals(500, fail.getStatusCode());
        assertEquals("err", fail.getBodyAsString());
        assertEquals(1, failHits.get());
    }

    @Test
    public void refusedConnectionCarriesResponse() throws Exception {
        int port;
        // Binding a socket and then closing it yields a port that most likely has no listener, so
        // connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        HttpClient client = new HttpClient();
        try {
            // doRequest throws on a refused connection. The exception carries a response with
            // status 0, which hasResponseStatus reports as no real status.
            client.doRequest(url, HttpMethod.GET, null, null);
            fail();
        } catch (HttpRequestException e) {
            assertEquals(0, e.getHttpResponse().getStatusCode());
            assertFalse(client.hasResponseStatus(e));
        }
        // get does not throw for the same failure; it returns null instead.
        assertNull(client.get(url, null));
    }

    @Test
    public void certificatePinningAcceptsPinnedAndRefusesOther() throws Exception {
        File ksFile = File.createTempFile("pin", ".p12");
        // createTempFile only reserves a unique name. The file is deleted so that keytool creates
        // a new keystore at that path rather than loading an empty file.
        ksFile.delete();
        char[] pw = "changeit".toCharArray();
        // keytool makes an EC key pair and a self-signed certificate whose subject alternative
        // name is the loopback IP, so host checks on the HTTPS URL pass.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ksFile.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ksFile)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore also serves as the trust store, so this context trusts the self-signed
        // certificate.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        start(https);
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The process-wide default HTTPS socket factory is swapped for one that trusts the test
        // certificate. The finally block restores the old factory, so later tests are unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
            Certificate cert = ks.getCertificate("pin");
            HttpClient pinned = new HttpClient();
            // A pin is the Base64 SHA-1 of the DER-encoded certificate. This one matches the
            // server's certificate, so the request succeeds.
            pinned.setCertificatePins(Collections.singleton(sha1(cert.getEncoded())));
            assertEquals(200, pinned.get(url, null).getStatusCode());
            HttpClient keyPinned = new HttpClient();
            // A public-key pin hashes only the encoded public key instead of the whole
            // certificate.
            keyPinned.setPublicKeyPins(Collections.singleton(sha1(cert.getPublicKey().getEncoded())));
            assertEquals(200, keyPinned.get(url, null).getStatusCode());

            HttpClient other = new HttpClient();
            // A pin hashed from a single unrelated byte matches no certificate, so the connection
            // is rejected.
            other.setCertificatePins(Collections.singleton(sha1(new byte[]{1})));
            try {
                other.doRequest(url, HttpMethod.GET, null, null);
                fail();
            } catch (HttpRequestException e) {
                // Unlike a refused connection, a pin rejection leaves no response at all on the
                // exception.
                assertNull(e.getHttpResponse());
            }
            assertNull(other.get(url, null));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            https.stop(0);
            ksFile.delete();
        }
    }

    /**
     * Returns the Base64 text of the SHA-1 digest, the form in which the pin setters are given
     * their pins here.
     */
    private static String sha1(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
