/*
 * Pairs each HTTP verb with two connection flags: whether a request body is written and whether a
 * response is read. The flags are fixed per constant and read through getters.
 */
package app.http;

public enum HttpMethod
{
    /**
     * GET writes no body but reads the response.
     */
    GET("GET", false, true),
    /**
     * POST both writes a body and reads the response.
     */
    POST("POST", true, true);

    private final String  methodName;
    private final boolean doOutput;
    private final boolean doInput;

    HttpMethod(String methodName, boolean doOutput, boolean doInput)
    {
        this.methodName = methodName;
        this.doOutput = doOutput;
        this.doInput = doInput;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public boolean getDoOutput()
    {
        return doOutput;
    }

    public boolean getDoInput()
    {
        return doInput;
    }
}
