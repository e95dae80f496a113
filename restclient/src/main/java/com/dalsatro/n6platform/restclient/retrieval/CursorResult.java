package com.dalsatro.n6platform.restclient.retrieval;

import java.io.InputStream;

import org.eclipse.jetty.http.HttpFields;

/**
 * The CursorResult is the result of the request made via Cursor
 */
public class CursorResult {


    /**
     * Every accessor delegates to this response. There is no close method here, so closing the
     * stream is left to the caller.
     */
    private final HttpResponse httpResponse;

    public CursorResult(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    /**
     * To fetch result of the cursor request
     *
     * @return InputStream
     */
    public InputStream getResult() {
        return httpResponse.inputStream();
    }

    public HttpFields getHeaders() {
        return httpResponse.headers();
    }

    public HttpFields getTrailers() {
        // May return null; the response marks trailers as nullable.
        return httpResponse.trailers();
    }

    /**
     * -1 when the response was built without a size.
     */
    public int getResponseSize() {
        return httpResponse.getResponseSize();
    }

    public String header(String header) {
        return httpResponse.header(header);
    }
}
