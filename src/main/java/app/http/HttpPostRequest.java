/*
 * A POST request with a content type and raw body; params, when given, still go into the URL query
 * string.
 */
package app.http;

import app.http.HttpMethod;

import java.util.Map;

public class HttpPostRequest extends HttpRequest
{
    public HttpPostRequest(String url, Map<String, String> params, String type, byte[] body)
    {
        super(url, params);
        method = HttpMethod.POST;
        contentType = type;
        this.body = body;
    }
}
