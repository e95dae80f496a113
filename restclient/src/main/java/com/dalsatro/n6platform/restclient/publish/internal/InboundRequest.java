/*
 * Base type for requests sent to the platform. It keeps a request id and declares invoke, which
 * each subclass implements to issue its HTTP call for a given attempt with the client, API key
 * provider and config. It also declares requestInfo, which feeds logging. Shared helpers
 * URL-encode path values and send a Jetty request while bounding the wait.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.server.system.httpserver.RequestIdProvider;
import com.dalsatro.n6platform.util.basic.Guards;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.CompletableResponseListener;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;

public abstract class InboundRequest implements RetryableRequest {


    private String requestId;

    protected InboundRequest(String requestId) {
        // A null id is replaced by a new UUID, so a freshly built request always carries an id.
        this.requestId = requestId == null? RequestIdProvider.newUUID():requestId;
    }

    protected abstract ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    protected static String encode(String key) {
        return Guards.unchecked(() -> URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    public abstract Map<String,Object> requestInfo();

    public ContentResponse send(Request httpRequest) throws Exception {
        CompletableResponseListener listener = new CompletableResponseListener(httpRequest);
        try {
            CompletableFuture<ContentResponse> future = listener.send();
            // Waits for the request timeout plus 1000 ms. For example, a 30000 ms timeout gives a
            // wait of up to 31000 ms.
            return future.get(httpRequest.getTimeout() + 1000L, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // On any failure, including this wait timing out, the in-flight request is aborted
            // before the error is rethrown.
            httpRequest.abort(e);
            throw e;
        }
    }


}
