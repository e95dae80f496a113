/*
 * Posts one event for a batch run to <publishUrl>/<namespace>/BatchRun/<batchRunId>/Events, with
 * all data sent as query parameters and no body. The Builder fixes the entity name to BatchRun and
 * takes the batch id as its second argument. The batch run id used in the URL comes from the base
 * builder's batchRunId setter. build() runs the base checks first, then requires non-null batchId,
 * eventType and asOf. requestInfo returns a subset of the same values keyed by their parameter
 * names.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Map;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpMethod;

public class BatchEventRequest extends BaseRestRequest {

    /**
     * BatchId
     * --Required--
     */
    private final String batchId;
    /**
     * EventType
     * --Required--
     */
    private final String eventType;

    /**
     * AsOf -
     * Date of batch run.
     * --Required--
     */
    private final String asOf;

    /**
     * RunDate
     * Import/Export run date
     */
    private final String runDate;
    /**
     * RetentionDate
     * Originator supplied string value that will override
     * default retention policy expiration date
     */
    private final String retentionDate;
    /**
     * Optional; when blank the key from the ApiKeyProvider is used
     */
    private final String apiKey;

    /**
     * RecordCount
     * Number of records in file/message
     */
    private final Integer recordCount;

    /**
     * Version
     * Optional
     */
    private final Integer version;

    /**
     * clearBatchRunsWithSameAsOf – if set to true existing runs with same
     * as-of date will be removed (irrespective of id) and kept runs data for
     * current delivery. By default/not-set will be equivalent to RetainBatchRunsWithSameAsOf
     * behavior
     */
    private final Boolean clearBatchRunsWithSameAsOf;

    /**
     * waitForMergeDone -  if set to true, event type will be created and held until all
     * intermediate events for that as-of currently being merged is completed.
     * This does not hold the post publish events
     */
    private final Boolean waitForMergeDone;

    /**
     * if provided uses the current as thresholds for subscriptions, instead of the provided from one.
     */
    private final String incrementFrom;


    /**
     * super runs first and checks namespace, entity name and dictionary version. The three notNull
     * checks here accept empty strings.
     */
    private BatchEventRequest(Builder builder) {
        super(builder);
        this.batchId = AssertionUtils.notNull(builder.batchId, "batchId");
        this.eventType = AssertionUtils.notNull(builder.eventType, "eventType");
        this.asOf = AssertionUtils.notNull(builder.asOf, "asOf");
        this.version = builder.version;
        this.runDate = builder.runDate;
        this.retentionDate = builder.retentionDate;
        this.recordCount = builder.recordCount;
        this.apiKey = builder.apiKey;
        this.clearBatchRunsWithSameAsOf = builder.clearBatchRunsWithSameAsOf;
        this.waitForMergeDone = builder.waitForMergeDone;
        this.incrementFrom = builder.incrementFrom;
    }

    @Override
    protected ContentResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider, PublishClientConfig clientConfig, int attempt) throws Exception {
        // For namespace ns and batch run r1 this gives <publishUrl>/ns/BatchRun/r1/Events. The
        // BatchRun segment is a literal, not entityName, and batchRunId is checked by neither
        // constructor.
        String url = clientConfig.getPublishUrl() + "/" + encode(namespace) + "/BatchRun/" + encode(batchRunId) + "/Events";
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(httpClient, url, HttpMethod.POST)
                .configureTimeout(getRequestTimeout(), clientConfig.getRequestTimeout())
                .param("DictionaryVersion", dictionaryVersion)
                .param("RequestId", getRequestId())
                .param("EventType", eventType)
                .param("BatchId", batchId)
                .param("AsOf", asOf)
                .param("RunDate", runDate)
                .param("clearBatchRunsWithSameAsOf", clearBatchRunsWithSameAsOf)
                .param("RecordCount", recordCount)
                .param("Attempt", attempt)
                .param("Version", version)
                .param("UpdateLastValueSnapshot", updateLastValueSnapshot)
                .param("PublishToMessageBus", publishToMessageBus)
                .param("waitForMergeDone", waitForMergeDone)
                .param("Mode", publishMode)
                .param("incrementFrom", incrementFrom);

        // Only RetentionDate is guarded here; the other optional values go to param as they are,
        // null or not.
        if (retentionDate != null) {
            httpRequestBuilder.param("RetentionDate", retentionDate);
        }

        // Same rule as the upload request: a non-blank key from the builder wins, otherwise the
        // provider is asked on each attempt.
        httpRequestBuilder.apiKey(StringUtils.isBlank(apiKey) ? apiKeyProvider.get() : apiKey);

        return send(httpRequestBuilder.build());
    }

    /**
     * The second argument is the batch id, not an entity name; the entity name is always BatchRun.
     */
    public static Builder newBuilder(String namespace, String batchId, Integer dictionaryVersion) {
        return new Builder(namespace, batchId, dictionaryVersion);
    }

    @Override
    public Map<String, Object> requestInfo() {
        // Leaves out RequestId, Attempt, RetentionDate, clearBatchRunsWithSameAsOf,
        // UpdateLastValueSnapshot, PublishToMessageBus and the API key.
        return MapBuilder.<String, Object>builder()
                .put("DictionaryVersion", dictionaryVersion)
                .put("EventType", eventType)
                .put("BatchId", batchId)
                .put("AsOf", asOf)
                .put("RunDate", runDate)
                .put("RecordCount", recordCount)
                .put("Version", version)
                .put("Mode", publishMode)
                .put("waitForMergeDone", waitForMergeDone)
                .put("incrementFrom", incrementFrom)
                .build();
    }

    public static class Builder extends BaseRestRequest.Builder<Builder> {
        private String eventType;
        private String asOf;
        private String runDate;
        private String apiKey;
        private String retentionDate;
        private Integer recordCount;
        private Integer version;
        private final String batchId;
        private Boolean clearBatchRunsWithSameAsOf;
        private Boolean waitForMergeDone;
        private String incrementFrom ;

        private Builder(String namespace, String batchId, Integer dictionaryVersion) {
            // Passing the literal BatchRun as entity name means the base notBlank check on entity
            // name always passes for this request.
            super(namespace, "BatchRun", dictionaryVersion);
            this.batchId = batchId;
        }

        public Builder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder asOf(String asOf) {
            this.asOf = asOf;
            return this;
        }

        public Builder runDate(String runDate) {
            this.runDate = runDate;
            return this;
        }

        public Builder recordCount(Integer recordCount) {
            this.recordCount = recordCount;
            return this;
        }

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * The setter name lacks the s that the field and the query parameter have.
         */
        public Builder clearBatchRunWithSameAsOf(Boolean clearBatchRunsWithSameAsOf) {
            this.clearBatchRunsWithSameAsOf = clearBatchRunsWithSameAsOf;
            return this;
        }

        /**
         * Stored as incrementFrom and sent as its own parameter; it does not change the base
         * batchRunId used in the URL.
         */
        public Builder incrementFrom(String batchRunId) {
            this.incrementFrom = batchRunId;
            return this;
        }

        public Builder waitForMergeDone(Boolean waitForMergeDone) {
            this.waitForMergeDone = waitForMergeDone;
            return this;
        }

        public Builder retentionDate(String retentionDate) {
            this.retentionDate = retentionDate;
            return this;
        }

        /**
         * Throws from the constructors if namespace is blank, dictionaryVersion is null, or
         * batchId, eventType or asOf is null.
         */
        public BatchEventRequest build() {
            return new BatchEventRequest(this);
        }
    }
}
