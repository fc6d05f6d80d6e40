/*
 * A checked exception that carries the failure's cause together with the response object, so a
 * caller that catches it can still reach the response.
 */
package app.http;

public class HttpRequestException extends Exception
{
    private final HttpResponse httpResponse;

    public HttpRequestException(Exception cause, HttpResponse httpResponse)
    {
        // The cause stays reachable through getCause.
        super(cause);
        this.httpResponse = httpResponse;
    }

    public HttpResponse getHttpResponse()
    {
        return httpResponse;
    }
}
