/*
 * Pairs a Jetty client response, which supplies status, headers and trailers, with a separately
 * held body stream and an optional body size. Closing it passes only the body stream to
 * Closeables.close; the Jetty response object is not touched.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.util.basic.Closeables;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpFields;

/**
 * Http Response
 */
public class HttpResponse implements Closeable {

    private final Response response;
    private final InputStream inputStream;

    private final int responseSize;

    public HttpResponse(Response response, InputStream inputStream) {
      // A size of -1 is used when the body size is not known.
      this(response, inputStream, -1);
    }
    public HttpResponse(Response response, InputStream inputStream, int responseSize) {
        this.response = response;
        this.inputStream = inputStream;
        this.responseSize = responseSize;
    }

    public int status() {
        return response.getStatus();
    }

    public InputStream inputStream() {
        return this.inputStream;
    }

    public HttpFields headers() {
        return response.getHeaders();
    }

    @Nullable
    public HttpFields trailers() {
        return response.getTrailers();
    }

    /**
     * Looks up the named header in the Jetty header fields; the result is null when the header is
     * absent.
     */
    public String header(String header){
        return response.getHeaders().get(header);
    }

    public Response response() {
        return response;
    }

    public int getResponseSize() {
        return responseSize;
    }

    @Override
    public void close() {
        Closeables.close(inputStream);
    }
}
