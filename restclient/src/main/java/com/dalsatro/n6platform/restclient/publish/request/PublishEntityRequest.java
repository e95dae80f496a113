/*
 * Publishes one batch of entity data to the publish endpoint as a multipart POST. The Builder
 * gathers the namespace, entity, dictionary version and the data, given either as bytes or as a
 * string. The constructor decides which form to keep, gzipping a string when the format is
 * JSON_GZIP, and fixes the size reported later. invoke turns the stored options into multipart
 * fields, attaches the data part, picks the API key and sends the request. requestInfo summarises
 * the same options, with the data reduced to its size.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.MessageType;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.util.basic.CompressUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class PublishEntityRequest extends BaseRestRequest {

    private final DataFormat dataFormat;
    /**
     * Holds the bytes given to the builder, the gzipped string for JSON_GZIP, or null when a
     * non-gzip format was given only a string.
     */
    private final byte[] dataAsGzipBytes;
    private final String dataAsString;
    private final MessageType messageType;
    /**
     * Set once in the constructor by resolveDataSize; read by getDataSizeInBytes and requestInfo.
     */
    private final Long dataSizeInBytes;
    private final String apiKey;
    /**
     * Only reported by requestInfo; it is not sent to the server.
     */
    private final Integer recordCount;
    private final Boolean waitForMergeDone;

    PublishEntityRequest(PublishEntityRequest.Builder builder) {
        super(builder);
        this.messageType = builder.messageType;
        this.dataFormat = builder.dataFormat;
        this.dataAsString = builder.dataAsString;
        this.apiKey = builder.apiKey;
        // extract data
        byte[] dataAsBytes = extractDataAsBytes(builder);
        // update data in fields (store properly for the DataFormat specified)
        this.dataSizeInBytes = resolveDataSize(dataAsBytes, builder.dataAsString);
        this.dataAsGzipBytes = dataAsBytes;
        this.recordCount = builder.recordCount;
        this.waitForMergeDone = builder.waitForMergeDone;
    }

    /**
     * JSON_GZIP counts stored bytes, or 0 when there are none. Any other format counts the
     * string's chars, e.g. {"a":1} gives 7, or the stored bytes when no string was given.
     */
    private long resolveDataSize(byte[] dataAsBytes, String dataAsString) {
        long dataSize = 0;
        if (dataFormat == DataFormat.JSON_GZIP) {
            int compressedDataSize = dataAsBytes == null ? 0 : dataAsBytes.length;
            dataSize = compressedDataSize;
        } else {
            dataSize = dataAsString != null ? dataAsString.length() : dataAsBytes.length;
        }

        return dataSize;
    }


    public static PublishEntityRequest.Builder newBuilder(String namespace,
                                                          String entityName,
                                                          Integer dictionaryVersion
    ) {
        return new PublishEntityRequest.Builder(namespace, entityName, dictionaryVersion);
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient,
                                     ApiKeyProvider apiKeyProvider,
                                     PublishClientConfig clientConfig,
                                     int attempt
    ) throws Exception {

        // 1. setup url
        String baseUrl = clientConfig.getPublishUrl();
        int globalRequestTimeOut = clientConfig.getRequestTimeout();

        // namespace and entityName come from the base builder and are encoded as path segments,
        // e.g. publishUrl/sales/orders.
        String url = baseUrl + "/" + encode(namespace) + "/" + encode(entityName);

        // 2. setup multipart content
        MultiPartBuilder multiPartBuilder = new MultiPartBuilder()
                .field("DictionaryVersion", dictionaryVersion)
                .field("RequestId", this.getRequestId())
                .field("Attempt", attempt)
                .field("UpdateLastValueSnapshot", updateLastValueSnapshot)
                .field("PublishToMessageBus", publishToMessageBus)
                .field("Mode", publishMode)
                .field("BatchRunId", batchRunId)
                .field("MessageType", messageType)
                .field("DataFormat", dataFormat)
                .field("WaitForMergeDone", waitForMergeDone);


        // JSON sends the raw string when one was given. JSON_GZIP, any other format and JSON
        // given as bytes send the bytes as an application/octet-stream part. Null fields above are
        // dropped by the builder, so unset options never reach the server.
        if (dataFormat == DataFormat.JSON && dataAsString != null) {
            multiPartBuilder.field("Data", dataAsString);
        } else {
            multiPartBuilder.bytesField("Data", dataAsGzipBytes);
        }

        // build() closes the multipart content after the Data part, which completes the body.
        MultiPartRequestContent content = multiPartBuilder.build();



        // 3. setup request
        Request request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(this.getRequestTimeout(), globalRequestTimeOut)
                .apiKey(StringUtils.isBlank(this.apiKey) ? apiKeyProvider.get() : this.apiKey)
                .contentProvider(content)
                .build();

        return send(request);
    }

    public long getDataSizeInBytes() {
        return dataSizeInBytes;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public byte[] getDataAsGzipBytes() {
        return dataAsGzipBytes;
    }

    public String getDataAsString() {
        return dataAsString;
    }

    /**
     * Bytes given to the builder always win and are kept as they are, whatever the format. With
     * only a string, JSON_GZIP stores the gzip bytes of that string. Other formats store null here
     * and rely on dataAsString instead.
     */
    private byte[] extractDataAsBytes(PublishEntityRequest.Builder builder) {
        if (builder.dataAsGzipBytes == null) {
            if (StringUtils.isBlank(builder.dataAsString)) {
                throw new IllegalArgumentException("dataAsGzipBytes or dataAsString is required");
            } else {
                // gzip data if needed
                return builder.dataFormat == DataFormat.JSON_GZIP ?
                        compress(builder.dataAsString) :
                        null;
            }
        } else {
            // use bytes directly
            return builder.dataAsGzipBytes;
        }
    }

    /**
     * Gzips the string with CompressUtils, called inside Guards.unchecked.
     */
    private static byte[] compress(String data) {
        return Guards.unchecked(() -> CompressUtils.toGzipBytes(data));
    }

    /**
     * Describes the request without its payload: the data entry is only the size, e.g. a 7-char
     * JSON string gives "7 bytes".
     */
    @Override
    public Map<String, Object> requestInfo() {

        MapBuilder<String, Object> requestInfo = MapBuilder.builder();

        requestInfo.put("dictionaryVersion", this.dictionaryVersion);
        requestInfo.put("mode", this.publishMode);
        requestInfo.put("batchRunId", this.batchRunId);

        requestInfo.put("messageType", this.messageType);
        requestInfo.put("dataFormat", this.dataFormat);
        requestInfo.put("data", this.dataSizeInBytes + " bytes" );
        requestInfo.put("recordCount", this.recordCount);
        requestInfo.put("waitForMergeDone", this.waitForMergeDone);

        return requestInfo.build();
    }

    /**
     * Collects the publish options, and each setter returns the builder for chaining. Because the
     * constructor is private, callers create it only through newBuilder.
     */
    public static class Builder extends BaseRestRequest.Builder<Builder> {

        // configuration
        private MessageType messageType = MessageType.MERGE;
        /**
         * Defaults to JSON_GZIP, so a string given without calling dataFormat is gzipped in the
         * constructor.
         */
        private DataFormat dataFormat = DataFormat.JSON_GZIP;

        // data
        private byte[] dataAsGzipBytes;
        private String dataAsString;
        private String apiKey;

        //Optional
        private Integer recordCount;
        private Boolean waitForMergeDone;

        private Builder(String namespace,
                        String entityName,
                        Integer dictionaryVersion
        ) {
            super(namespace, entityName, dictionaryVersion);
        }

        public Builder messageType(MessageType messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder dataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        /**
         * Accepts bytes of any format; in the constructor they take priority over dataAsString.
         */
        public Builder dataAsGzipBytes(byte[] dataAsGzipBytes) {
            this.dataAsGzipBytes = dataAsGzipBytes;
            return this;
        }

        public Builder recordCount(Integer recordCount) {
            this.recordCount = recordCount;
            return this;
        }

        public Builder dataAsString(String dataAsString) {
            this.dataAsString = dataAsString;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder waitForMergeDone(Boolean waitForMergeDone) {
            this.waitForMergeDone = waitForMergeDone;
            return this;
        }

        /**
         * Throws IllegalArgumentException when neither non-null bytes nor a non-blank string was
         * set.
         */
        public PublishEntityRequest build() {
            return new PublishEntityRequest(this);
        }
    }
}
