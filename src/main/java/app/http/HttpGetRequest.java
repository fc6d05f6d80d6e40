/*
 * A GET request whose URL and query string are built by the base class; only the method is set
 * here.
 */
package app.http;

import app.http.HttpMethod;

import java.util.Map;

public class HttpGetRequest extends HttpRequest
{
    public HttpGetRequest(String url, Map<String, String> params)
    {
        super(url, params);
        method = HttpMethod.GET;
    }
}
