/*
 * Holds the method, URL, content type and body that HttpClient reads through the getters. The
 * constructor appends params to the URL as a query string with UTF-8 URL-encoded values.
 * Subclasses set the method and, for POST, the content type and body.
 */
package app.http;

import app.http.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class HttpRequest
{
    protected HttpMethod    method;
    protected String        url;
    protected String        contentType;
    protected byte[]        body;

    public HttpRequest(String url, Map<String, String> params)
    {
        // A null url becomes the empty string, so params alone produce a URL that starts with ?.
        this.url = "";

        if (url != null)
        {
            this.url = url;
        }

        if (params != null)
        {
            String urlString = buildQueryString(params);
            this.url += (this.url.contains("?") ? "&" : "?") + urlString;
        }
    }

    private String buildQueryString(Map<String, String> params)
    {
        StringBuilder queryString = new StringBuilder();
        for (String key : params.keySet())
        {
            if (queryString.length() > 0)
            {
                queryString.append("&");
            }
            // Keys are appended without encoding, and a null value yields the key alone, as in
            // flag; pair order follows the map's iteration order.
            queryString.append(key);
            String value = params.get(key);
            if (value != null)
            {
                queryString.append("=");

                try
                {
                    queryString.append(URLEncoder.encode(value, "UTF-8"));
                }
                catch (UnsupportedEncodingException unsupportedEncodingException)
                {
                }
            }
        }
        return queryString.toString();
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public String getUrl()
    {
        return url;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getBody()
    {
        return body;
    }
}
