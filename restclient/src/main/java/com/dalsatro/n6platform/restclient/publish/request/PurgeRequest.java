/*
 * Asks the publish endpoint to purge the data of one entity, optionally limited by a time range
 * and by field filters. The builder collects the range, filters, date format, key and timeout, and
 * building checks the namespace and entity name. invoke posts to the entity's purge path with the
 * request id, the formatted from and to bounds, and one parameter per field filter. requestInfo
 * reports those same values.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpMethod;

public class PurgeRequest extends InboundRequest {

    private final String namespace;
    private final String entityName;

    private final Date from;
    private final Date to;
    private final DateTimeFormat dateTimeFormat;
    private final String apiKey;
    /**
     * Each pair is a field name and the values to match, kept in insertion order.
     */
    private final List<Pair<String, List<String>>> fieldsFilter;
    /**
     * 0 unless set on the builder; passed to configureTimeout together with the config timeout.
     */
    private final int requestTimeout;

    private PurgeRequest(PurgeRequestBuilder builder) {
        super(builder.requestId);
        // Both names are required, so build() throws on a blank namespace or a blank entity name.
        this.namespace = Guards.notBlank(builder.namespace, "namespace");
        this.entityName = Guards.notBlank(builder.entityName, "entityName");
        this.from = builder.from;
        this.to = builder.to;
        this.apiKey = builder.apiKey;
        this.dateTimeFormat = builder.dateTimeFormat;
        this.fieldsFilter = builder.fieldsFilter;
        this.requestTimeout = builder.requestTimeout;
    }


    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getRequestTimeout() {
        return this.requestTimeout;
    }

    public static PurgeRequestBuilder newRequest(String namespace, String entityName) {
        return new PurgeRequestBuilder(namespace, entityName);
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient,
                                     ApiKeyProvider apiKeyProvider,
                                     PublishClientConfig clientConfig,
                                     int attempt
    ) throws Exception {

        // url setup
        String url =
                clientConfig.getPublishUrl()
                + "/" + encode(namespace)
                + "/" + encode(entityName)
                + "/purge";

        // request setup
        HttpRequestBuilder request =
                new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                        .configureTimeout(this.getRequestTimeout(), clientConfig.getRequestTimeout())
                        .apiKey(StringUtils.isBlank(this.apiKey) ? apiKeyProvider.get() :  this.apiKey)
                        .param("requestId", this.getRequestId());

        // Each bound is optional; a null bound adds no parameter.
        if (this.from != null) {
            request.param("from", dateFormatTime(this.from, this.dateTimeFormat));
        }

        if (this.to != null) {
            request.param("to", dateFormatTime(this.to, this.dateTimeFormat));
        }


        // add additional params
        if (fieldsFilter != null) {
           // Every filter becomes its own parameter, with its values joined by commas. For
           // example, ("region", ["EU","US"]) gives region=EU,US, and an empty value list gives an
           // empty string.
           for( Pair<String, List<String>> fieldFilter : fieldsFilter) {
               request.param(fieldFilter.getA(), String.join(",", fieldFilter.getB()));
           }

        }

        return send(request.build());
    }

    /**
     * MILLIS, the builder default, returns epoch milliseconds as a long, e.g. a Date at 1500 ms
     * returns 1500. ISO_8601 renders the instant at UTC with ISO_OFFSET_DATE_TIME, so the text
     * ends in Z. A null date gives null, which covers unset bounds in requestInfo.
     */
    private Object dateFormatTime(Date date, DateTimeFormat dateTimeFormat) {
        if (date == null) {
            return null;
        } else {
            if (dateTimeFormat == DateTimeFormat.ISO_8601) {
                // Fixing the offset to UTC keeps the text independent of the JVM's default time
                // zone.
                OffsetDateTime offSetTime = OffsetDateTime.from(date.toInstant().atOffset(ZoneOffset.UTC));
                return offSetTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } else {
                return date.getTime();
            }

        }
    }

    @Override
    public Map<String, Object> requestInfo() {
        // Reports the bounds in the same format as the parameters, plus the raw filter list.
        MapBuilder<String, Object> builder = MapBuilder.builder();
        builder.put("from", dateFormatTime(this.from, this.dateTimeFormat ));
        builder.put("to", dateFormatTime(this.to, this.dateTimeFormat));
        builder.put("fieldsFilter", fieldsFilter);
        return  builder.build();
    }


    /**
     * Chainable builder reached through newRequest, since its constructor is package-private.
     */
    public static class PurgeRequestBuilder {

        private final String namespace;
        private final String entityName;
        private int requestTimeout;
        private String requestId;
        private Date from;
        private Date to;
        private String apiKey;
        /**
         * Starts empty rather than null, so a request without filters simply adds no filter
         * parameters.
         */
        private final List<Pair<String, List<String>>> fieldsFilter = new ArrayList<>();
        /**
         * Default MILLIS sends the bounds as epoch milliseconds unless ISO_8601 is chosen.
         */
        private DateTimeFormat dateTimeFormat = DateTimeFormat.MILLIS;

        PurgeRequestBuilder(String namespace, String entityName) {
            this.namespace = namespace;
            this.entityName = entityName;
        }

        public PurgeRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public PurgeRequestBuilder from(Date from) {
            this.from = from;
            return this;
        }

        public PurgeRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public PurgeRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public PurgeRequestBuilder to(Date to) {
            this.to = to;
            return this;
        }

        public PurgeRequestBuilder dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
            return this;
        }

        /**
         * Repeated calls append, even with the same key, and each pair later becomes one
         * parameter.
         */
        public PurgeRequestBuilder addToFieldFilters(String fieldKey, List<String> values) {
            this.fieldsFilter.add(new Pair<>(fieldKey, values));
            return this;
        }

        public PurgeRequest build() {
            return new PurgeRequest(this);
        }
    }
}
