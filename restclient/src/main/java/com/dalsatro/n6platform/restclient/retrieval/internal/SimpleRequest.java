/*
 * Sends one synchronous GET to resourceUrl with a JSON accept header, the configured user agent
 * and read timeout, and an authorization key, then buffers the whole body into an in-memory
 * HttpResponse. The key is the one given at construction unless it is blank, in which case the
 * ApiKeyProvider supplies it on each invoke; overrideApiKey lets the executor replace or clear it
 * between retries.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.OverrideApiKey;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class SimpleRequest implements RetrievalRestRequest, OverrideApiKey {
    private final String resourceUrl;
    private final RetrievalClientConfig clientConfig;
    private String apiKey;
    private String url;

    public SimpleRequest(String resourceUrl, RetrievalClientConfig clientConfig, String apiKey) {
        this.resourceUrl = resourceUrl;
        this.clientConfig = clientConfig;
        this.apiKey = apiKey;
    }

    @Override
    public HttpResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider) throws Exception {
        Request request = prepareRequest(httpClient, apiKeyProvider);

        // Recorded before sending so that getUri gives the URL in the executor's logs even when
        // send throws; it stays null until the first invoke.
        this.url = request.getURI().toString();
        ContentResponse response = request.send();

        final byte[] content = response.getContent();
        return new HttpResponse(response, new ByteArrayInputStream(content), content.length);
    }

    private Request prepareRequest(HttpClient httpClient, ApiKeyProvider apiKeyProvider) {
        Request request = httpClient.newRequest(resourceUrl).method(HttpMethod.GET)
                .agent(clientConfig.getHttpUserAgent())
                .timeout(clientConfig.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .headers(c -> c.add("accept", "application/json"));

        // The check runs on each invoke, so after the executor clears the key with
        // overrideApiKey(null), a retry asks the provider again.
        String apikey = (StringUtils.isBlank(this.apiKey)) ? apiKeyProvider.get() : this.apiKey;
        AuthorizationHeader.add(request, apikey);
        return request;
    }

    @Override
    public String getUri() {
        return url;
    }

    @Override
    public void overrideApiKey(String apiKey) {
        this.apiKey = apiKey;
    }


}
