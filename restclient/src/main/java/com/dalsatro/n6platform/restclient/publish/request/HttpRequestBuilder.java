/*
 * Wraps a Jetty Request so that request classes can set the method, the accept header, auth, the
 * timeout, the agent, query parameters and the body through a chain. build then returns that same
 * Request.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class HttpRequestBuilder {

    private final Request request;

    public HttpRequestBuilder(HttpClient httpClient, String url, HttpMethod httpMethod) {
        this.request = httpClient.newRequest(url).method(httpMethod);
        // Every request asks for JSON responses.
        this.request.headers(httpFields -> httpFields.add("accept", "application/json"));
    }

    public Request build() {
        return request;
    }

    public HttpRequestBuilder apiKey(String apiKey) {
        AuthorizationHeader.add(request, apiKey);
        return this;
    }


    /**
     * The global timeout is set first, so a positive per-request value replaces it, while zero or
     * less leaves the earlier value. For example, (0, 30000) gives 30000 ms and (5000, 30000)
     * gives 5000 ms.
     */
    public HttpRequestBuilder configureTimeout(int requestTimeOut, int globalRequestTimeOut) {
        if (globalRequestTimeOut>0) request.timeout(globalRequestTimeOut, TimeUnit.MILLISECONDS);
        if (requestTimeOut>0) request.timeout(requestTimeOut, TimeUnit.MILLISECONDS);
        return this;
    }

    public HttpRequestBuilder httpAgent(String httpAgent) {
        request.agent(httpAgent);
        return this;
    }

    public HttpRequestBuilder param(String key, Object value) {
        // Null values are skipped; other values are sent through String.valueOf, so Boolean.TRUE
        // becomes "true".
        if (value !=null) request.param(key, String.valueOf(value));
        return this;
    }

    public HttpRequestBuilder contentProvider(Request.Content content) {
        // A null body is ignored, which leaves any body set earlier in place.
        if(content!=null) request.body(content);
        return this;
    }
}
