/*
 * Sends a named event such as CLEAR_DATA to the publish endpoint for a namespace and, optionally,
 * one entity. The builder collects the values, and building checks the namespace and the event.
 * invoke assembles the URL path, adds the JSON payload and the request id as parameters, picks the
 * API key and posts the request.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpMethod;

public class PublishEventRequest extends InboundRequest {


    private final String namespace;
    private final String entityName;
    private final PublishEvent publishEvent;
    private final String payloadJson;
    private final String apiKey;
    /**
     * Defaults to 0 when requestTimeout is never called on the builder; it is passed to
     * configureTimeout together with the config timeout.
     */
    private final int requestTimeOut;

    private PublishEventRequest(PublishEventRequestBuilder builder) {
        super(builder.requestId);
        // Checked here, so build() fails fast on a blank namespace or a missing event, before any
        // call is sent.
        this.namespace = Guards.notBlank(builder.namespace, "namespace");
        this.publishEvent = Guards.notNull(builder.publishEvent, "publishEvent");
        // May be blank; invoke then leaves its segment out of the URL.
        this.entityName = builder.entityName;
        this.apiKey = builder.apiKey;
        this.requestTimeOut = builder.requestTimeout;
        this.payloadJson = builder.payloadJson;
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient,
                                     ApiKeyProvider apiKeyProvider,
                                     PublishClientConfig clientConfig,
                                     int attempt) throws Exception {

        // URL & parameter setup (publish url + param)
        StringJoiner sj = new StringJoiner("/");
        // Segments are joined with '/', e.g. publishUrl/sales/orders/Event/CLEAR_DATA, or
        // publishUrl/sales/Event/CLEAR_DATA when there is no entity.
        sj.add(clientConfig.getPublishUrl());


        sj.add(encode(namespace));
        if (StringUtils.isNotBlank(entityName)) {
            sj.add(encode(entityName));
        }
        sj.add("Event");
        // Uses the enum constant name, so renaming a PublishEvent constant changes the URL path.
        sj.add(this.publishEvent.name());

        String url = sj.toString();

        HttpRequestBuilder request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(requestTimeOut, clientConfig.getRequestTimeout())
                .apiKey(StringUtils.isBlank(this.apiKey) ? apiKeyProvider.get() : this.apiKey)
                .param("data", this.payloadJson)
                .param("requestId", this.getRequestId());

        return send(request.build());
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public PublishEvent getPublishEvent() {
        return publishEvent;
    }


    public String getApiKey() {
        return apiKey;
    }

    /**
     * Static entry point that does the same as the public builder constructor.
     */
    public static PublishEventRequestBuilder builder(String namespace) {
        return new PublishEventRequestBuilder(namespace);
    }

    /**
     * Returns an empty map, so this request adds no details to request info.
     */
    @Override
    public Map<String, Object> requestInfo() {
        return Collections.emptyMap();
    }

    /**
     * A mutable, chainable holder. Nothing is checked until build() runs the PublishEventRequest
     * constructor.
     */
    public static class PublishEventRequestBuilder {
        private final String namespace;
        private String apiKey;
        private String entityName;
        private PublishEvent publishEvent;
        private String payloadJson;
        private String requestId;
        private int requestTimeout;

        public PublishEventRequestBuilder(String namespace) {
            this.namespace = namespace;
        }

        public PublishEventRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public PublishEventRequestBuilder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public PublishEventRequestBuilder publishEvent(PublishEvent publishEvent) {
            this.publishEvent = publishEvent;
            return this;
        }

        public PublishEventRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public PublishEventRequestBuilder payloadJson(String payloadJson) {
            this.payloadJson = payloadJson;
            return this;
        }

        public PublishEventRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public PublishEventRequest build() {
            return new PublishEventRequest(this);
        }
    }
}
