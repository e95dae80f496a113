/*
 * Builds and sends an HTTP DELETE that removes records of one entity in a namespace. The records
 * are picked by ids and can be narrowed by a date range, a date field and an event type. A
 * DeleteRequestBuilder collects the options, and only its End object can reach the private
 * constructor, so entitiesId, entitiesWithRange or end must be called before build. invoke turns
 * the fields into query parameters on an HttpRequestBuilder, which drops null values, and passes
 * the result to the inherited send. requestInfo reports a summary of the same fields.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.publish.internal.InboundRequest;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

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

public class DeleteRequest extends InboundRequest  {

    private final String namespace;
    private final String entityName;
    private final String timeseriesField;
    private final String batchRunId;
    private final List<String> entitiesId;
    private final Date from;
    private final Date to;
    private final DateTimeFormat dateTimeFormat;
    private final String apiKey;
    private final Boolean waitForMergeDone;
    private final int requestTimeout;
    private final String eventType;
    private final List<Map<String, Object>> deletePayloadEntities;

    /**
     * Runs when End.build is called. namespace and entityName are checked by Guards.notBlank here,
     * not when newRequest creates the builder, so blank names only fail at build time.
     */
    private DeleteRequest(DeleteRequestBuilder builder) {
        super(builder.requestId);
        this.namespace = Guards.notBlank(builder.namespace,"namespace");
        this.entityName = Guards.notBlank(builder.entityName,"entityName");
        this.entitiesId = builder.entitiesId;
        this.timeseriesField = builder.timeseriesField;
        this.from = builder.from;
        this.to = builder.to;
        this.dateTimeFormat = builder.dateTimeFormat;
        this.apiKey = builder.apiKey;
        this.batchRunId = builder.batchRunId;
        this.waitForMergeDone = builder.waitForMergeDone;
        this.requestTimeout = builder.requestTimeout;
        this.eventType = builder.eventType;
        this.deletePayloadEntities = builder.deletePayloadEntities;
    }

    public int getRequestTimeout(){
        return requestTimeout;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<String> getEntitiesId() {
        return entitiesId;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getBatchRunId() {
        return batchRunId;
    }

    public DateTimeFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Starts a builder without checking the names; the constructor checks them later, at build.
     */
    public static DeleteRequestBuilder newRequest(String namespace, String entityName) {
        return new DeleteRequestBuilder(namespace, entityName);
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception {
        // The path is the publish URL, then the namespace and the entity name, each passed through
        // the inherited encode. For example, namespace sales and entity orders give the publish
        // URL plus "/sales/orders" when encode leaves them unchanged.
        String url = clientConfig.getPublishUrl()+"/"+encode(namespace)+"/"+encode(entityName);
        // A request-level timeout above zero wins over the client-wide one. A blank own apiKey
        // falls back to apiKeyProvider, which is asked on each call to invoke. batchRunId and
        // waitForMergeDone are left off the query when null, because param skips null values.
        HttpRequestBuilder request = new HttpRequestBuilder(httpClient,url, HttpMethod.DELETE)
                .configureTimeout(getRequestTimeout(),clientConfig.getRequestTimeout())
                .apiKey(StringUtils.isBlank(apiKey)? apiKeyProvider.get():apiKey)
                .param("requestId",getRequestId())
                .param("batchRunId",batchRunId)
                .param("waitForMergeDone",waitForMergeDone);

        // The ids go through ClientUtils.escapeEntityIds and are joined with commas into a single
        // id parameter. For example, ids a and b become "a,b" when escaping leaves them unchanged.
        if (entitiesId!=null) {
            request.param("id",String.join(",", ClientUtils.escapeEntityIds(entitiesId)));
        }

        // from and to are set only by the entitiesWithRange methods, so a plain entitiesId delete
        // carries no range. Each bound is formatted by dateFormatTime with the builder's format,
        // which is MILLIS by default.
        if (from!=null) {
            request.param("from", dateFormatTime(from,dateTimeFormat));
        }

        if (to!=null) {
            request.param("to",dateFormatTime(to,dateTimeFormat));
        }

        // dateTimeField names the field the range applies to; only the four-argument
        // entitiesWithRange sets it.
        if (timeseriesField!=null) {
            request.param("dateTimeField",timeseriesField);
        }

        if (eventType!=null) {
            request.param("eventType", eventType);
        }

        return send(request.build());
    }

    /**
     * Returns null for a null date. ISO_8601 gives a UTC offset string; any other format, a null
     * one included, gives epoch milliseconds. A Date 1000 ms after the epoch becomes
     * "1970-01-01T00:00:01Z" or the number 1000.
     */
    private Object dateFormatTime(Date date, DateTimeFormat dateTimeFormat) {
        if(date == null) return null;
        if(dateTimeFormat == DateTimeFormat.ISO_8601) {
            return OffsetDateTime.from(date.toInstant().atOffset(ZoneOffset.UTC)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }else
            return date.getTime();
    }

    @Override
    public Map<String, Object> requestInfo() {
        MapBuilder<String, Object> builder = MapBuilder.builder();
        // The ids here are joined as given, without the escaping that invoke applies, and a null
        // list shows as a null value.
        builder.put("id",entitiesId==null?null: String.join(",",entitiesId));
        builder.put("from",dateFormatTime(from,dateTimeFormat));
        builder.put("to",dateFormatTime(to,dateTimeFormat));
        builder.put("dateTimeField",timeseriesField);
        builder.put("batchRunId",batchRunId);
        builder.put("waitForMergeDone",waitForMergeDone);
        return builder.build();
    }

    /**
     * The builder collects options by mutation. The request constructor reads its fields once at
     * build, so changing the builder afterwards affects only later builds.
     */
    public static class DeleteRequestBuilder {

        /**
         * The name AssertionUtils.notNull is given when the id list is checked.
         */
        public static final String ENTITIES_ID = "entitiesId";

        private final String namespace;
        private final String entityName;
        private int requestTimeout;
        private String timeseriesField;
        private String requestId;
        private String batchRunId;
        private Date from;
        private Date to;
        private List<String> entitiesId;
        /**
         * MILLIS is used unless dateTimeFormat is called.
         */
        private DateTimeFormat dateTimeFormat = DateTimeFormat.MILLIS;
        private String apiKey;
        private Boolean waitForMergeDone;
        private List<Map<String, Object>> deletePayloadEntities = new ArrayList<>();
        private String eventType;

        DeleteRequestBuilder(String namespace, String entityName) {
            this.namespace = namespace;
            this.entityName = entityName;
        }

        public DeleteRequestBuilder dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
            return this;
        }

        public DeleteRequestBuilder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public DeleteRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public DeleteRequestBuilder requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Picks entities without a range and moves on to End; the list is checked by
         * AssertionUtils.notNull.
         */
        public End entitiesId(List<String> entitiesId) {
            this.entitiesId = AssertionUtils.notNull(entitiesId, ENTITIES_ID);
            return new End();
        }
        public DeleteRequestBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public DeleteRequestBuilder batchRunId(String batchRunId) {
            this.batchRunId = batchRunId;
            return this;
        }

        public DeleteRequestBuilder waitForMergeDone(Boolean waitForMergeDone) {
            this.waitForMergeDone = waitForMergeDone;
            return this;
        }

        /***
         * Delete the given entities within a range
         * @param entitiesId list of entities Id
         * @param from beginning of the range
         * @param to end of the range
         * @return Delete end
         */
        public End entitiesWithRange(List<String> entitiesId, Date from, Date to) {
            // All three arguments are checked before End is returned, so a range always has both
            // bounds.
            this.entitiesId = AssertionUtils.notNull(entitiesId, ENTITIES_ID);
            this.from = AssertionUtils.notNull(from, "from");
            this.to = AssertionUtils.notNull(to, "to");
            return new End();
        }

        /***
         * Delete with timeseriesField in range
         * @param entitiesId list of entities Id
         * @param from beginning of the range
         * @param to end of the range
         * @param timeseriesField timeseriesField to delete on
         * @return Delete end
         */
        public End entitiesWithRange(List<String> entitiesId, Date from, Date to, String timeseriesField) {
            // Same as the three-argument form, and also records which date field the range is
            // measured on.
            this.entitiesId = AssertionUtils.notNull(entitiesId, ENTITIES_ID);
            this.from = AssertionUtils.notNull(from, "from");
            this.to = AssertionUtils.notNull(to, "to");
            this.timeseriesField = AssertionUtils.notNull(timeseriesField, "timeseriesField");
            return new End();
        }

        /**
         * Adds entity details to the delete payload entities.
         *
         * @param entityDetails entity details as key/value pairs
         * @return this builder
         */
        public DeleteRequestBuilder deleteEntityObject(Map<String,Object> entityDetails) {
            this.deletePayloadEntities.add(entityDetails);
            return this;
        }

        /**
         * Builds with no ids and no range, so invoke sends only the path and whichever optional
         * parameters are set.
         */
        public End end() {
            return new End();
        }
        /**
         * End exposes only build, so a chain must pass through a selection method before a request
         * exists. build reads the enclosing builder's fields as they are at that moment.
         */
        public class End {
            public DeleteRequest build() {
                return new DeleteRequest(DeleteRequestBuilder.this);
            }
        }
    }
}
