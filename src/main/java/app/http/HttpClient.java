/*
 * Sends GET and POST requests over HttpURLConnection with retries, optional certificate pinning
 * and client-wide headers. execute and the get/post shortcuts go through executeWithRetry, which
 * runs doRequest up to maxRetries times and gives each attempt a Fibonacci-based connect timeout.
 * doRequest opens, configures and connects, checks pins, writes the body, then builds an
 * HttpResponse from the normal or error stream. The connected flag and connectTimeout are shared
 * instance state: executeWithRetry and doRequest write them each attempt, and isTimedOut reads
 * them afterward.
 */
package app.http;

import app.http.HttpMethod;
import app.http.HttpRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient
{
    /**
     * Overwritten on every attempt in executeWithRetry with the backoff value, so a value from
     * setConnectTimeout does not survive a request made through execute.
     */
    protected int      connectTimeout = 2000; //默认连接超时为2s
    protected int      readTimeout = 8000; //默认读超时为8s
    protected String   charset = "UTF-8"; //默认字符串编码

    /**
     * Total number of attempts, counting the first, not extra attempts after it.
     */
    private int             maxRetries = 3;
    /**
     * Set false before connecting and true right after connect(); isTimedOut uses it to choose
     * which timeout the elapsed time is compared with.
     */
    private boolean         connected = false;
    private Set<String>     certificatePins;
    private Set<String>     publicKeyPins;
    /**
     * A TreeMap, so headers are applied in sorted name order and adding a name again replaces its
     * earlier value.
     */
    private Map<String, String> headers = new TreeMap<>();

    // ============================== HttpRequest Methods ==============================

    //Execute HTTP request, wait for the response
    public HttpResponse execute(HttpRequest req)
    {
        // Any exception from executeWithRetry is swallowed here, so callers must treat null as a
        // failed request.
        HttpResponse resp = null;

        try
        {
            resp = executeWithRetry(req);
        }
        catch (Exception _Ex)
        {
        }

        return resp;
    }

    //GET request
    public HttpResponse get(String url, Map<String, String> params)
    {
        // params become the URL query string through HttpRequest; with null params the URL is sent
        // unchanged.
        return execute(new HttpGetRequest(url, params));
    }

    //POST request
    public HttpResponse post(String url, String contentType, byte[] body)
    {
        // POST carries no query parameters here; the body is written only when it is non-null and
        // the method allows output.
        return execute(new HttpPostRequest(url, null, contentType, body));
    }

    public HttpClient addHeader(String headerName, String headerValue)
    {
        headers.put(headerName, headerValue);
        // Returns this for chaining; headers stay on the client and are sent with every later
        // request.
        return this;
    }

    // ============================== Getters and Setters ==============================

    public void setConnectTimeout(int timeout)
    {
        connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout)
    {
        readTimeout = timeout;
    }

    public void setCertificatePins(Set<String> certificatePins)
    {
        this.certificatePins = certificatePins;
    }

    public void setPublicKeyPins(Set<String> publicKeyPins)
    {
        this.publicKeyPins = publicKeyPins;
    }

    // ============================== Connection Methods ==============================

    protected int computeBackoffMs(int attemptCount)
    {
        // Attempt 0 gives fibonacci(2)=1, so 1000 ms; attempt 1 gives fibonacci(3)=2, so 2000 ms;
        // attempt 2 gives fibonacci(4)=3, so 3000 ms.
        return fibonacci(attemptCount + 2) * 1000;
    }

    private int fibonacci(int n)
    {
        // n above 20 is returned unchanged, which bounds the recursion depth; for n from 2 to 20
        // it is the plain doubly recursive sum.
        if ((n <= 1) || (n > 20))
        {
            return n;
        }
        else
        {
            return fibonacci(n-1) + fibonacci(n-2);
        }
    }

    protected HttpResponse doRequest(
            String url,
            HttpMethod method,
            String contentType,
            byte[] body) throws HttpRequestException
    {
        HttpURLConnection conn = null;
        HttpResponse response = null;
        try
        {
            // Reset first so a true left by an earlier attempt cannot make isTimedOut use the read
            // timeout for a connect failure.
            connected = false;
            conn = this.openConnection(url);
            this.configureConnection(conn, method, contentType);
            this.applyHeaders(conn);

            // connected becomes true only if connect() returns without throwing.
            conn.connect();
            connected = true;

            boolean hasPins = (certificatePins != null && !certificatePins.isEmpty()) ||
                    (publicKeyPins != null && !publicKeyPins.isEmpty());
            // The pin check runs after connect, when server certificates exist, and before any
            // body is written, so a rejected server never receives the body.
            if (conn instanceof HttpsURLConnection && hasPins)
            {
                try
                {
                    CertificatePinner.verifyCertificatePins(
                            (HttpsURLConnection)conn,
                            certificatePins,
                            publicKeyPins);
                }
                catch (Exception ex)
                {
                    // A failed pin check stops the request
                    throw new HttpRequestException(ex, null);
                }
            }

            if (conn.getDoOutput() && body != null)
            {
                // writeBody also reads the response code, which sends the request; that return
                // value is not used here.
                this.writeBody(conn, body);
            }

            if (conn.getDoInput())
            {
                response = readResponse(conn);
            }
            else
            {
                // Without doInput no stream is read and the response body is null.
                response = new HttpResponse(conn, null);
            }
        }
        catch (HttpRequestException e)
        {
            // Pin failures are rethrown unchanged, so the catch below never turns them into an
            // error response.
            throw e;
        }
        catch (Exception e)
        {
            try
            {
                // conn is null if openConnection failed, for example on a malformed URL; the
                // resulting exception is swallowed and response stays null.
                response = readErrorResponse(conn);
            }
            catch (Throwable ex)
            {
                // Ignore
            }

            // An HTTP error such as 404 makes getInputStream throw, but the error stream still
            // gives a positive status, so it is returned as a normal response. Failures with no
            // status, such as a refused connection, become an HttpRequestException instead.
            if (response != null && response.getStatusCode() > 0)
            {
                return response;
            }
            else
            {
                throw new HttpRequestException(e, response);
            }
        }
        finally
        {
            if (conn != null)
            {
                // Runs on every path, including the early return above, so each attempt releases
                // its connection.
                conn.disconnect();
            }
        }

        return response;
    }

    protected void configureConnection(
            HttpURLConnection conn,
            HttpMethod method,
            String contentType) throws IOException
    {
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // HttpMethod supplies the verb and whether the connection writes a body and reads a
        // response.
        conn.setRequestMethod(method.getMethodName());
        conn.setDoOutput(method.getDoOutput());
        conn.setDoInput(method.getDoInput());

        if (contentType != null)
        {
            conn.setRequestProperty("Content-Type", contentType);
        }
    }

    private void applyHeaders(HttpURLConnection conn)
    {
        for (String headerName : headers.keySet())
        {
            conn.setRequestProperty(headerName, headers.get(headerName));
        }
        // Set after the custom headers, so it replaces any header added under the exact name
        // Accept-Charset.
        conn.setRequestProperty("Accept-Charset", charset);
    }

    protected int writeBody(HttpURLConnection conn, byte[] body) throws Exception
    {
        OutputStream out = null;
        try
        {
            out = conn.getOutputStream();
            if (out != null)
            {
                out.write(body);
            }
            // getResponseCode makes the request complete and returns its status; connection
            // failures surface here as IOException for doRequest's catch.
            return conn.getResponseCode();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    // Close errors are ignored so they cannot replace the returned status or the
                    // original exception.
                    out.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    protected HttpURLConnection openConnection(String url) throws IOException
    {
        try
        {
            return (HttpURLConnection) new URL(url).openConnection();
        }
        catch (MalformedURLException e)
        {
            // Reports a malformed URL as IllegalArgumentException carrying the URL text, which
            // doRequest's generic catch receives.
            throw new IllegalArgumentException(url + " is not a valid URL", e);
        }
    }

    protected HttpResponse readResponse(HttpURLConnection conn) throws Exception
    {
        byte[] body = null;
        InputStream in = null;
        try
        {
            in = conn.getInputStream();
            if (in != null)
            {
                // getInputStream throws for error statuses, which sends doRequest down its
                // readErrorResponse path.
                body = readStream(in);
            }
            return new HttpResponse(conn, body);
        }
        finally
        {
            // Close the input stream
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    protected HttpResponse readErrorResponse(HttpURLConnection conn) throws Exception
    {
        byte[] body = null;
        InputStream in = null;
        try
        {
            in = conn.getErrorStream();
            // getErrorStream can return null, for example when there is no error body; body then
            // stays null while the status is still read.
            if (in != null)
            {
                body = readStream(in);
            }
            return new HttpResponse(conn, body);
        }
        finally
        {
            // Close the error stream
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    private byte[] readStream(InputStream in) throws IOException
    {
        int nRead;
        // Reads in 16 KB chunks until end of stream; the whole body is held in memory.
        byte[] data = new byte[16384];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while ((nRead = in.read(data)) != -1)
        {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    public HttpResponse executeWithRetry(HttpRequest httpRequest) throws HttpRequestException
    {
        long startTS = System.currentTimeMillis();
        HttpResponse response = null;
        for (int i = 0; i < maxRetries; i++)
        {
            try
            {
                // With the default three attempts the connect timeout grows 1000, 2000, then 3000
                // ms.
                setConnectTimeout(computeBackoffMs(i));
                // Restarted per attempt so isTimedOut measures only the current attempt.
                startTS = System.currentTimeMillis();
                response = doRequest(
                        httpRequest.getUrl(),
                        httpRequest.getMethod(),
                        httpRequest.getContentType(),
                        httpRequest.getBody());
                // success!
                if (response != null)
                {
                    // Stops at the first non-null response, which includes error statuses that
                    // doRequest returns rather than throws.
                    break;
                }
            }
            catch (HttpRequestException e)
            {
                // Example: attempt 0 has a 1000 ms connect timeout; a connect failing after 995 ms
                // counts as 1005 ms and is retried at once. A timeout on the last attempt falls
                // through to the checks below.
                if (isTimedOut(e, startTS) && i < maxRetries -1)
                {
                    continue;
                }
                else if (hasResponseStatus(e))
                {
                    // Waits connectTimeout ms, which is the backoff set for this attempt, before
                    // the next try.
                    if (i < maxRetries -1)
                    {
                        try
                        {
                            Thread.sleep(connectTimeout);
                        } catch (InterruptedException ex)
                        {
                            // An interrupt ends the retries; response is still null here because
                            // the failed attempt assigned nothing.
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    // Any failure with neither a timeout nor a status stops the loop without
                    // further attempts.
                    break;
                }
            }
        }
        // null when every attempt threw; the response carried inside the exception is not
        // returned.
        return response;
    }

    public boolean hasResponseStatus(HttpRequestException e)
    {
        HttpResponse httpResponse = e.getHttpResponse();
        // A status of 0 means HttpResponse could not read one from the connection.
        return httpResponse != null &&
                httpResponse.getStatusCode() > 0;
    }

    protected boolean isTimedOut(Throwable error, long startTS)
    {
        // The elapsed time gets a 10 ms margin
        long totalTimeMs = System.currentTimeMillis() - startTS + 10;
        // After a successful connect the elapsed time is compared with the read timeout, otherwise
        // with the current connect timeout; the error itself is not inspected.
        if (connected)
        {
            return totalTimeMs >= readTimeout;
        }
        else
        {
            return totalTimeMs >= connectTimeout;
        }
    }
}
