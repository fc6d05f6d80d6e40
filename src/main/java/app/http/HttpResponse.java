/*
 * Captures the status, final URL and headers of a connection, together with a body its caller has
 * already read.
 */
package app.http;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class HttpResponse
{
    private String                     url;
    private int                        statusCode;
    private byte[]                     body;
    private Map<String, List<String>>  headers;

    public HttpResponse(HttpURLConnection conn, byte[] body)
    {
        // Failures are swallowed, and whatever was not yet read keeps its default, so a failed
        // status read leaves statusCode 0. Callers treat 0 as no response.
        try
        {
            statusCode = conn.getResponseCode();
            url = conn.getURL().toString();
            headers = conn.getHeaderFields();
        }
        catch (Throwable _err)
        {
        }

        this.body = body;
    }

    public String getBodyAsString()
    {
        if (body != null)
        {
            // Decodes with the platform default charset.
            return new String(body);
        }
        else
        {
            return null;
        }
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
