package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;

/**
 * Represents a REST request which can be retried if it is not able to process for some reason.
 *
 */
public interface RetrievalRestRequest extends RetryableRequest {
    /**
     * Makes a single attempt, while retries are driven by RetrievalRequestExecutor.
     * Implementations must therefore allow invoke to be called again on the same instance.
     */
    HttpResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider) throws Exception;

    String getUri();

    /**
     * Streaming send: only the response headers are awaited here, and the body is read later from
     * the returned stream.
     */
    default HttpResponse send(Request httpRequest, int readTimeOut) throws Exception {
        final InputStreamResponseListener listener = new InputStreamResponseListener();
        try {
            // schedule the request to be sent
            httpRequest.send(listener);
            // wait for the response headers to arrive
            Response response = listener.get(readTimeOut + 1000, TimeUnit.MILLISECONDS);
            return new HttpResponse(response, listener.getInputStream());
        } catch (Throwable e) {
            // Any failure, a timeout included, aborts the request so the exchange is released, and
            // the original error is rethrown unchanged.
            httpRequest.abort(e);
            throw e;
        }
    }

}
