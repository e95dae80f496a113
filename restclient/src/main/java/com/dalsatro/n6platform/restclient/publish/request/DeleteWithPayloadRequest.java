/*
 * Sends a POST to the entity's /delete endpoint carrying a caller-supplied payload, either JSON
 * text or gzip bytes, with an optional from/to range. The constructor decides once which form to
 * keep. Given bytes win; otherwise a non-blank string is required, and it is compressed only for
 * JSON_GZIP. The constructor also records a size for requestInfo. invoke puts every value, the
 * attempt number included, into multipart fields, then sends through HttpRequestBuilder with the
 * same timeout and API-key fallback as the other delete requests.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.CompressUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class DeleteWithPayloadRequest extends InboundRequest {
    private final String namespace;
    private final String entityName;
    private final Date from;
    private final Date to;
    private final byte[] dataAsGzipBytes;
    private final String dataAsString;
    private final long dataSizeInBytes;
    private final DataFormat dataFormat;
    private final DateTimeFormat dateTimeFormat;
    private final String apiKey;
    private final Boolean waitForMergeDone;
    private final int requestTimeout;

    protected DeleteWithPayloadRequest(Builder builder) {
        super(builder.requestId);
        // Checked at build, since the Builder constructor accepts any names.
        this.namespace = Guards.notBlank(builder.namespace, "namespace");
        this.entityName = Guards.notBlank(builder.entityName, "entityName");
        this.dateTimeFormat = builder.dateTimeFormat;
        this.apiKey = builder.apiKey;
        this.waitForMergeDone = builder.waitForMergeDone;
        this.requestTimeout = builder.requestTimeout;
        this.from = builder.from;
        this.to = builder.to;
        // dataFormat must be assigned before resolveDataSize runs, because that method reads this
        // field rather than the builder's.
        this.dataFormat = builder.dataFormat;
        this.dataAsString = builder.dataAsString;
        // Throws IllegalArgumentException when neither bytes nor a non-blank string was given, so
        // a request without data cannot be built.
        byte[] dataAsBytes = extractDataAsBytes(builder);
        this.dataSizeInBytes = resolveDataSize(dataAsBytes,builder.dataAsString);
        this.dataAsGzipBytes = dataAsBytes;
    }

    /**
     * For JSON_GZIP the size is the byte array's length. For other formats it is the string's
     * character count, or the byte length when only bytes were given. For example, dataAsString
     * "[{}]" gives 4 with JSON, and the length of its compressed form with JSON_GZIP.
     */
    private long resolveDataSize(byte[] dataAsBytes, String dataAsString) {

        int dataLength = dataAsBytes==null?0: dataAsBytes.length;

        return dataFormat==DataFormat.JSON_GZIP
                ?dataLength
                :dataAsString==null?dataLength:dataAsString.length();
    }

    /**
     * Given bytes are used as they are, whatever dataFormat says. A string with any format other
     * than JSON_GZIP leaves the byte array null.
     */
    private byte[] extractDataAsBytes(Builder builder) {
        if (builder.dataAsGzipBytes!=null) {
            return builder.dataAsGzipBytes;
        } else if (StringUtils.isBlank(builder.dataAsString)){
            throw new IllegalArgumentException("dataAsGzipBytes or dataAsString is required");
        }else {
            return builder.dataFormat == DataFormat.JSON_GZIP ? compress(builder.dataAsString) : null;
        }
    }

    /**
     * Calls CompressUtils.toGzipBytes through Guards.unchecked so that the constructor can use it
     * without declaring checked exceptions.
     */
    private static byte[] compress(String data){
        return Guards.unchecked(() -> CompressUtils.toGzipBytes(data));
    }

    public static Builder newRequest(String namespace, String entityName) {
        return new Builder(namespace, entityName);
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception {
        String baseUrl = clientConfig.getPublishUrl();
        int globalRequestTimeOut = clientConfig.getRequestTimeout();
        // The path ends in /delete, unlike the bare namespace/entity path that DeleteRequest uses.
        String url = baseUrl  + "/" + encode(namespace) + "/"+encode(entityName) +"/delete";

        // The attempt number passed to invoke is sent too, so each call carries its own count next
        // to the same requestId. from and to are formatted by dateFormatTime and stay null unless
        // withRange was called.
        MultiPartBuilder multiPartBuilder = new MultiPartBuilder()
                .field("requestId", getRequestId())
                .field("attempt",attempt)
                .field("dataFormat",dataFormat)
                .field("waitForMergeDone",waitForMergeDone)
                .field("from",dateFormatTime(from,dateTimeFormat))
                .field("to",dateFormatTime(to,dateTimeFormat));

        // JSON sends the string when one was given. Every other format sends the byte array.
        if(dataFormat==DataFormat.JSON && dataAsString!=null)
            multiPartBuilder.field("data", dataAsString);
        else
            multiPartBuilder.bytesField("data", dataAsGzipBytes);

        MultiPartRequestContent content = multiPartBuilder.build();

        Request request = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .httpAgent(clientConfig.getHttpUserAgent())
                .configureTimeout(requestTimeout, globalRequestTimeOut)
                .contentProvider(content)
                .apiKey(StringUtils.isBlank(apiKey) ? apiKeyProvider.get():apiKey)
                .build();

        return send(request);
    }

    @Override
    public Map<String, Object> requestInfo() {
        MapBuilder<String, Object> requestInfo = MapBuilder.builder();
        requestInfo.put("from",dateFormatTime(from,dateTimeFormat));
        requestInfo.put("to",dateFormatTime(to,dateTimeFormat));
        // Reports the size worked out in the constructor, such as "4 bytes", instead of the
        // payload itself.
        requestInfo.put("data",dataSizeInBytes+" bytes");
        requestInfo.put("dataFormat",dataFormat);
        requestInfo.put("waitForMergeDone",waitForMergeDone);
        return requestInfo.build();
    }

    /**
     * Null stays null. ISO_8601 gives a UTC string such as "1970-01-01T00:00:01Z"; any other
     * format gives epoch milliseconds such as 1000.
     */
    private Object dateFormatTime(Date date, DateTimeFormat dateTimeFormat) {
        if(date == null) return null;
        return dateTimeFormat == DateTimeFormat.ISO_8601
                ? OffsetDateTime.from(date.toInstant().atOffset(ZoneOffset.UTC)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                : date.getTime();
    }

    public String getNamespace() {
        return namespace;
    }
    public String getEntityName() {
        return entityName;
    }

    public static class Builder{

        private final String namespace;
        private final String entityName;
        private int requestTimeout;
        private String requestId;
        private Date from;
        private Date to;
        private String apiKey;
        private Boolean waitForMergeDone;
        private byte[] dataAsGzipBytes;
        private String dataAsString;
        private DateTimeFormat dateTimeFormat = DateTimeFormat.MILLIS;
        /**
         * JSON_GZIP by default, so a string payload is compressed unless dataFormat(JSON) is set.
         */
        private DataFormat dataFormat = DataFormat.JSON_GZIP;

        Builder(String namespace, String entityName) {
            this.namespace = namespace;
            this.entityName = entityName;
        }

        public Builder dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder dataAsGzipBytes(byte[] dataAsGzipBytes) {
            this.dataAsGzipBytes = dataAsGzipBytes;
            return this;
        }

        public Builder dataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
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
         * Both ends are checked by AssertionUtils.notNull; without this call, from and to stay
         * null.
         */
        public Builder withRange(Date from, Date to) {
            this.from = AssertionUtils.notNull(from,"from");
            this.to = AssertionUtils.notNull(to,"to");
            return this;
        }

        /**
         * No checks are done here; validation and payload conversion happen in the constructor.
         */
        public DeleteWithPayloadRequest build() {
            return new DeleteWithPayloadRequest(this);
        }
    }
}
