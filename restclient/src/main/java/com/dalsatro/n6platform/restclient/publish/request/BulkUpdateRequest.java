/*
 * Sends one POST whose body is a JSON array of bulk updates for a single entity in a namespace.
 * The builder gathers updates in an insertion-ordered set and rejects duplicates along the way;
 * build() needs at least one. The constructor copies that set into a list. On each call, invoke()
 * builds the URL from the config's publish URL, sets the timeout and API key, adds requestId as a
 * query parameter and serializes the list as the body. requestInfo() reports the same JSON
 * together with the request id.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Posts a list of bulk updates for an entity of a namespace as JSON.
 *
 */
@SuppressWarnings("unused")
public class BulkUpdateRequest extends InboundRequest {

    /**
     * One serializer shared by all instances; NON_NULL leaves out properties whose value is null.
     */
    private static final ObjectMapper objectMapper=new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final String namespace;
    private final String entityName;
    /**
     * Stays 0 if the builder never set it; it is passed to configureTimeout together with the
     * config's own timeout.
     */
    public final int requestTimeout;


    private final String apiKey;
    private final List<BulkUpdate> bulkUpdates;


    protected BulkUpdateRequest(BulkUpdateRequestBuilder builder) {
        super(builder.requestId);
        this.namespace = builder.namespace;
        this.entityName = builder.entityName;
        this.requestTimeout = builder.requestTimeout;


        this.apiKey = builder.apiKey;
        // Copies into a new list, so later changes to the builder's set do not reach this request;
        // the LinkedHashSet's insertion order carries over.
        this.bulkUpdates = new ArrayList<>(builder.bulkUpdates);
    }

    @Override
    protected ContentResponse invoke(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider, final PublishClientConfig clientConfig, final int attempt) throws Exception {
        final String baseUrl = clientConfig.getPublishUrl();
        // Namespace and entity name are encoded before they are joined, giving baseUrl +
        // "/<namespace>/<entity>/bulk_updates".
        String url = baseUrl + "/" + encode(namespace) + "/" + encode(entityName) + "/bulk_updates";

        // A null or blank per-request key falls back to the provider's key.
        HttpRequestBuilder builder = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .configureTimeout(requestTimeout, clientConfig.getRequestTimeout())
                .apiKey(StringUtils.isBlank(apiKey) ? apiKeyProvider.get() : apiKey)
                .param("requestId", getRequestId());

        // The body is serialized again on every invoke call, so each attempt sends JSON built from
        // the same list.
        final String json=Guards.unchecked(()->objectMapper.writeValueAsString(bulkUpdates));
        builder.contentProvider(new StringRequestContent("application/json",json));
        return send(builder.build());
    }

    @Override
    public Map<String, Object> requestInfo() {
        final MapBuilder<String, Object> reqInfo = MapBuilder.builder();
        reqInfo.put("requestId", getRequestId());
        // Serializes on its own instead of reusing invoke's string, so this works before any send
        // has happened.
        final String json=Guards.unchecked(()->objectMapper.writeValueAsString(bulkUpdates));
        reqInfo.put("bulkUpdates", json);
        return reqInfo.build();
    }

    public static BulkUpdateRequestBuilder builder(String namespace, String entityName){
        return new BulkUpdateRequestBuilder(namespace, entityName);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public String getApiKey() {
        return apiKey;
    }

    public List<BulkUpdate> getBulkUpdates(){
        return this.bulkUpdates;
    }

    public static class BulkUpdateRequestBuilder {

        private final String namespace;
        private final String entityName;
        /**
         * Null until the first update arrives; the LinkedHashSet keeps insertion order and finds
         * duplicates through BulkUpdate's equals and hashCode.
         */
        private Set<BulkUpdate> bulkUpdates;
        private int requestTimeout;
        private String requestId;
        private String apiKey;

        BulkUpdateRequestBuilder(String namespace, String entityName) {
            this.namespace =namespace;
            this.entityName =entityName;
        }

        public BulkUpdateRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public BulkUpdateRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public BulkUpdateRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Rejects null, then throws IllegalArgumentException when an equal update is already
         * present; updates added earlier stay in the set.
         */
        public BulkUpdateRequestBuilder addBulkUpdate(@Nonnull BulkUpdate bulkUpdate) {
            Assert.notNull(bulkUpdate,"bulkUpdate is null");
            if (bulkUpdates == null) {
                bulkUpdates = new LinkedHashSet<>();
            }
            if (!bulkUpdates.add(bulkUpdate)) {
                throw new IllegalArgumentException("Duplicate bulkUpdate found in request");
            }
            return this;
        }

        /**
         * Works only while the set is still null, so it fails if called twice or after
         * addBulkUpdate; equal elements inside the given list collapse into one instead of being
         * rejected.
         */
        public BulkUpdateRequestBuilder bulkUpdates(@Nonnull List<BulkUpdate> bulkUpdates) {
            if (Guards.empty(bulkUpdates))throw new IllegalArgumentException("input bulkUpdates is null/empty");
            if (this.bulkUpdates==null) {
                this.bulkUpdates=new LinkedHashSet<>(bulkUpdates);
            }
           else throw new IllegalArgumentException("bulkUpdates is already set");
            return this;
        }

        public BulkUpdateRequest build() {
            // Every request must carry at least one update.
            if (bulkUpdates == null || bulkUpdates.isEmpty())throw new IllegalArgumentException("no bulkUpdate found in request");
            return new BulkUpdateRequest(this);
        }
    }

}
