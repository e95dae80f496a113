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

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * Deletes entries of an entity, each identified by an id and its key values.
 * Date and Instant key values are sent in the configured date-time format.
 *
 */
@SuppressWarnings("unused")
public class DeleteByKeyRequest extends InboundRequest {

    /**
     * One serializer shared by all instances.
     */
    private static final ObjectMapper objectMapper=new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final String namespace;
    private final String entityName;
    private final String apiKey;
    private final Boolean waitForMergeDone;
    private final int requestTimeout;

    private final List<DeleteKey> keysToDelete;

    private final DateTimeFormat dateTimeFormat;
    private final DataFormat dataFormat;

    private DeleteByKeyRequest(final DeleteByKeyRequestBuilder builder) {
        super(builder.requestId);
        this.namespace = builder.namespace;
        this.entityName = builder.entityName;
        this.apiKey = builder.apiKey;
        this.waitForMergeDone = builder.waitForMergeDone;
        this.requestTimeout = builder.requestTimeout;
        this.dateTimeFormat = builder.dateTimeFormat;
        this.dataFormat = builder.dataFormat;
        // This must run after dateTimeFormat is assigned above, because the conversion reads that
        // field; the stored keys already hold the converted values.
        this.keysToDelete=deleteKeys(builder);
    }

    /**
     * Builds a new DeleteKey for each input with the same id and the same key order. Only Date and
     * Instant values change, and other values pass through as they are. For example, under MILLIS,
     * Instant.ofEpochMilli(1500) becomes 1500L.
     */
    private List<DeleteKey> deleteKeys(final DeleteByKeyRequestBuilder builder) {
        final ArrayList<DeleteKey> keysToDelete = new ArrayList<>(builder.keysToDelete.size());
        for(DeleteKey k : builder.keysToDelete){
            Map<String, Object> ks = k.getKeys();
            final DeleteKey.DeleteKeyBuilder deleteKeyBuilder = DeleteKey.builder(k.getId());
            for (Map.Entry<String, Object> entry : ks.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Date) {
                    value = dateFormatTime((Date) value, dateTimeFormat);
                }else if(value instanceof Instant){
                    // An Instant goes through Date.from first, which keeps millisecond precision
                    // only and throws IllegalArgumentException if the instant is outside Date's
                    // range.
                    value = dateFormatTime(Date.from((Instant) value), dateTimeFormat);
                }
                deleteKeyBuilder.withKey(entry.getKey(), value);
            }
            keysToDelete.add(deleteKeyBuilder.build());
        }
        return keysToDelete;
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

    public List<DeleteKey> getKeysToDelete(){
        return this.keysToDelete;
    }

    public DateTimeFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    /**
     * With ISO_8601, returns a UTC string from ISO_OFFSET_DATE_TIME, so the offset prints as "Z".
     * Any other format, null included, returns the epoch milliseconds as a Long; a Date whose
     * getTime() is 1500 gives 1500L.
     */
    private Object dateFormatTime(final Date date, final DateTimeFormat dateTimeFormat) {
        if(date==null)return null;
        return dateTimeFormat==DateTimeFormat.ISO_8601?OffsetDateTime.from(date.toInstant().atOffset(ZoneOffset.UTC)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME):date.getTime();
    }

    @Override
    protected ContentResponse invoke(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider, final PublishClientConfig clientConfig, final int attempt) throws Exception {
        final String baseUrl = clientConfig.getPublishUrl();
        final String url = baseUrl + "/" + encode(namespace) + "/" + encode(entityName) + "/delete-by-key";

        final MultiPartBuilder multiPartBuilder = new MultiPartBuilder()
                .field("requestId", getRequestId())
                .field("dataFormat", dataFormat)
                .field("waitForMergeDone", waitForMergeDone);

        final ArrayList<Map<String,Object>> keys=new ArrayList<>(keysToDelete.size());
        for (DeleteKey deleteKey:keysToDelete) {
            // The capacity is one more than the key count to make room for "id". "id" goes in
            // first so it leads each object, but a key that is itself named "id" overwrites it,
            // because putAll runs afterwards.
            final LinkedHashMap<String,Object> map=new LinkedHashMap<>(deleteKey.getKeys().size()+1);
            map.put("id",deleteKey.getId());
            map.putAll(deleteKey.getKeys());
            keys.add(map);
        }
        // For example, id "a" with key region="eu" gives [{"id":"a","region":"eu"}].
        final String payloadAsJson=objectMapper.writeValueAsString(keys);

        // Only JSON_GZIP sends gzipped bytes; any other format, null included, sends the plain
        // JSON string.
        if(dataFormat == DataFormat.JSON_GZIP){
            multiPartBuilder.bytesField("data",CompressUtils.toGzipBytes(payloadAsJson));
        }else {
            multiPartBuilder.field("data",payloadAsJson);

        }
        final MultiPartRequestContent content = multiPartBuilder.build();

        // A null or blank per-request key falls back to the provider's key.
        final Request request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(requestTimeout, clientConfig.getRequestTimeout())
                .contentProvider(content)
                .apiKey(StringUtils.isBlank(apiKey) ? apiKeyProvider.get() : apiKey)
                .build();
        return send(request);
    }

    @Override
    public Map<String, Object> requestInfo() {
        final MapBuilder<String, Object> reqInfo = MapBuilder.builder();
        reqInfo.put("dateTimeFormat", dateTimeFormat);
        reqInfo.put("requestTimeout", requestTimeout);
        reqInfo.put("waitForMergeDone", waitForMergeDone);
        // Holds the keys after Date and Instant conversion, shown through DeleteKey.toString.
        reqInfo.put("keysToDelete", keysToDelete);
        return reqInfo.build();

    }

    public static DeleteByKeyRequestBuilder newRequest(final String namespace, final String entityName){
        return new DeleteByKeyRequestBuilder(namespace, entityName);
    }

    public static class DeleteByKeyRequestBuilder {

        private final String namespace;
        private final String entityName;
        /**
         * Insertion-ordered set, so adding a DeleteKey equal to one already present (same id and
         * same keys) has no effect.
         */
        private final Set<DeleteKey> keysToDelete =new LinkedHashSet<>();
        private int requestTimeout;
        private String requestId;
        private String apiKey;
        private Boolean waitForMergeDone;

        /**
         * Defaults apply unless overridden: epoch milliseconds for dates and a gzipped JSON
         * payload.
         */
        private DateTimeFormat dateTimeFormat=DateTimeFormat.MILLIS;
        private DataFormat dataFormat=DataFormat.JSON_GZIP;

        DeleteByKeyRequestBuilder(String namespace, String entityName) {
            // Null or blank names are rejected when the builder is created, not at build().
            this.namespace =AssertionUtils.notBlank(namespace,"namespace");
            this.entityName =AssertionUtils.notBlank(entityName,"entityName");
        }

        public DeleteByKeyRequestBuilder dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat=dateTimeFormat;
            return this;
        }

        public DeleteByKeyRequestBuilder dataFormat(DataFormat dataFormat) {
            this.dataFormat=dataFormat;
            return this;
        }

        public DeleteByKeyRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public DeleteByKeyRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public DeleteByKeyRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public DeleteByKeyRequestBuilder waitForMergeDone(Boolean waitForMergeDone) {
            this.waitForMergeDone = waitForMergeDone;
            return this;
        }

        public DeleteByKeyRequestBuilder deleteKey(DeleteKey keyToDelete) {
            keysToDelete.add(keyToDelete);
            return this;
        }

        public DeleteByKeyRequest build() {
            // Every request must carry at least one key.
            if(keysToDelete.isEmpty())throw new IllegalArgumentException("At least one key must be provided to delete");
            return new DeleteByKeyRequest(this);
        }

    }
}
