/*
 * Checks that the publish endpoint is reachable by sending a bare GET to the configured publish
 * URL. Each instance gets a fresh random UUID as its request id. The request sends no API key,
 * parameters or body, and it reports no request info.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class PingRequest extends InboundRequest {

    public PingRequest() {
        super(UUID.randomUUID().toString());
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient,
                                     ApiKeyProvider apiKeyProvider,
                                     PublishClientConfig clientConfig,
                                     int attempt) throws Exception {

        Request request = new HttpRequestBuilder(httpClient, clientConfig.getPublishUrl(), HttpMethod.GET)
                .configureTimeout(clientConfig.getRequestTimeout(), clientConfig.getRequestTimeout())
                .build();

        return send(request);
    }

    @Override
    public Map<String, Object> requestInfo() {
        return Collections.emptyMap();
    }
}
