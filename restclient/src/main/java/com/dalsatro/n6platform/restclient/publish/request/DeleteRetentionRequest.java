/*
 * Sends a POST to the entity's delete-by-key endpoint, removing records named by key maps. The
 * builder gathers key maps into an insertion-ordered set and refuses to build with none, and the
 * request copies them into a list. invoke renames "_id" to "id" in copies of each map, serializes
 * the list to JSON with a shared ObjectMapper, and puts it in a multipart data field. That field
 * is gzip-compressed unless dataFormat is changed from its JSON_GZIP default. requestInfo reports
 * the keys, the timeout, the date format and the merge flag.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.CompressUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class DeleteRetentionRequest extends InboundRequest {

    /**
     * A single ObjectMapper serves every instance; it is configured once here and afterwards only
     * used for writing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final String namespace;
    private final String entityName;
    private final String apiKey;
    private final Boolean waitForMergeDone;
    private final int requestTimeout;
    private final List<Map<String, Object>> retentionKeysToDelete;
    private final DateTimeFormat dateTimeFormat;
    private final DataFormat dataFormat;
    private String eventType;

    private DeleteRetentionRequest(DeleteRetentionRequestBuilder builder) {
        super(builder.requestId);
        this.namespace = builder.namespace;
        this.entityName = builder.entityName;
        this.apiKey = builder.apiKey;
        this.waitForMergeDone = builder.waitForMergeDone;
        this.requestTimeout = builder.requestTimeout;
        // Copies the builder's set into a list, so keys added to the builder after build do not
        // reach this request. Duplicates were already dropped by the set.
        this.retentionKeysToDelete = new ArrayList<>(builder.retentionKeysToDelete);
        this.dateTimeFormat = builder.dateTimeFormat;
        this.dataFormat = builder.dataFormat;
        this.eventType = builder.eventType;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Boolean getWaitForMergeDone() {
        return waitForMergeDone;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public List<Map<String, Object>> getRetentionKeysToDelete() {
        return retentionKeysToDelete;
    }

    public String getEventType() {
        return eventType;
    }

    public DateTimeFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public static DeleteRetentionRequestBuilder newRequest(String namespace, String entity) {
        return new DeleteRetentionRequestBuilder(namespace, entity);
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception {
        String baseUrl = clientConfig.getPublishUrl();

        // Appends /delete-by-key to the namespace and entity path, for example the publish URL
        // plus "/sales/orders/delete-by-key".
        String url = baseUrl  + "/" + encode(namespace) + "/"
                + encode(entityName) + "/delete-by-key";

        // requestId, dataFormat and waitForMergeDone travel as multipart fields, not query
        // parameters; only eventType goes on the query string.
        MultiPartBuilder multiPartBuilder = new MultiPartBuilder()
                .field("requestId", getRequestId())
                .field("dataFormat", dataFormat)
                .field("waitForMergeDone", waitForMergeDone);

        ArrayList<Map<String, Object>> keys = new ArrayList<>();

        // Each key map is copied, so the caller's maps and a retry's keys stay as given. An "_id"
        // value is sent as "id"; a map without "_id" keeps its own "id".
        for (Map<String, Object> retentionKey : retentionKeysToDelete) {
            Map<String, Object> key = new LinkedHashMap<>(retentionKey);
            if (key.containsKey("_id")) {
                key.put("id", key.remove("_id"));
            }
            keys.add(key);
        }

        // A caller map holding "_id" a1 and then "region" eu is written as
        // {"region":"eu","id":"a1"}, because the renamed key is added again at the end of the
        // LinkedHashMap.
        String payloadAsJson = objectMapper.writeValueAsString(keys);
        // Only JSON_GZIP compresses; any other format, a null one included, sends the JSON text as
        // a plain field.
        if(dataFormat == DataFormat.JSON_GZIP)
            multiPartBuilder.bytesField("data", CompressUtils.toGzipBytes(payloadAsJson));
        else
            multiPartBuilder.field("data", payloadAsJson);

        MultiPartRequestContent content = multiPartBuilder.build();

        // A positive per-request timeout overrides the client's, and a blank apiKey falls back to
        // apiKeyProvider. eventType is left off when null.
        Request request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(requestTimeout, clientConfig.getRequestTimeout())
                .param("eventType", eventType)
                .contentProvider(content)
                .apiKey(StringUtils.isBlank(apiKey) ? apiKeyProvider.get(): apiKey)
                .build();

        return send(request);
    }

    /**
     * Lists the key maps as the caller gave them.
     */
    @Override
    public Map<String, Object> requestInfo() {
        MapBuilder<String, Object> builder = MapBuilder.builder();
        builder.put("keysToDelete", retentionKeysToDelete);
        builder.put("requestTimeout", requestTimeout);
        builder.put("dateTimeFormat", dateTimeFormat);
        builder.put("waitForMergeDone", waitForMergeDone);
        return builder.build();
    }

    public static class DeleteRetentionRequestBuilder {

        private final String namespace;
        private final String entityName;
        /**
         * The LinkedHashSet drops any map equal in content to one already added and keeps
         * first-added order, so adding {"_id":"a1"} twice sends it once.
         */
        private final Set<Map<String, Object>> retentionKeysToDelete = new LinkedHashSet<>();
        private int requestTimeout;
        private String requestId;
        private String apiKey;
        private Boolean waitForMergeDone;
        private DateTimeFormat dateTimeFormat = DateTimeFormat.MILLIS;
        /**
         * JSON_GZIP unless dataFormat is called, so the payload is compressed by default.
         */
        private DataFormat dataFormat = DataFormat.JSON_GZIP;
        private String eventType;

        DeleteRetentionRequestBuilder(String namespace, String entityName) {
            // Checked here, so blank names fail at newRequest rather than at build.
            this.namespace = AssertionUtils.notBlank(namespace, "namespace");
            this.entityName = AssertionUtils.notBlank(entityName, "entityName");
        }

        public DeleteRetentionRequestBuilder dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
            return this;
        }

        public DeleteRetentionRequestBuilder dataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        public DeleteRetentionRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public DeleteRetentionRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public DeleteRetentionRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public DeleteRetentionRequestBuilder waitForMergeDone(Boolean waitForMergeDone) {
            this.waitForMergeDone = waitForMergeDone;
            return this;
        }

        /**
         * Adds retention keys of the entities to delete; an "_id" key is sent as "id".
         * @param keysToDelete retention keys as key/value pairs
         * @return this builder
         */
        public DeleteRetentionRequestBuilder retentionKeys(List<Map<String, Object>> keysToDelete) {
            // Adds to the keys from earlier calls rather than replacing them. A null list makes
            // addAll throw NullPointerException.
            this.retentionKeysToDelete.addAll(keysToDelete);
            return this;
        }

        public DeleteRetentionRequestBuilder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public DeleteRetentionRequest build() {
            // An empty key set is refused here, so invoke never sends an empty array.
            if (retentionKeysToDelete.isEmpty())
                throw new IllegalArgumentException("At least one key must be provided to delete");
            return new DeleteRetentionRequest(this);
        }
    }
}
