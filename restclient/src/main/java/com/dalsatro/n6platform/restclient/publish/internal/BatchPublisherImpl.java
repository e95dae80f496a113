/*
 * Sends the requests of one batch run to a REST service through a RestRequestExecutor: Start, End
 * and Cancel events, entity deletes, and entity publishes made either on the caller's thread or as
 * tasks on an executor. Each request's result is passed to the ResponseAnalyzer, and publish
 * counts of records and bytes grow only after that analysis returns. A Phaser tracks async
 * publishes: the publisher holds one party from construction, each publishAsync adds one that its
 * task arrives for, and end waits for all of them before sending the End event. The executor is
 * shut down by end or cancel only when this class created it.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.BatchPublisher;
import com.dalsatro.n6platform.restclient.publish.RequestStatusListener;
import com.dalsatro.n6platform.restclient.publish.request.BatchEventRequest;
import com.dalsatro.n6platform.restclient.publish.request.BatchRun;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.restclient.publish.request.PublishMode;
import com.dalsatro.n6platform.util.basic.Conditions;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchPublisherImpl implements BatchPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(BatchPublisherImpl.class);

    private final String namespace;
    private final String batchRunId;
    private final int dictionaryVersion;
    private final String batchId;
    private final String asOf;
    private final String runDate;
    private final Integer version;
    private final String retentionDate;
    private final RestRequestExecutor restRequestExecutor;
    private final ExecutorService executorService;
    /**
     * Starts with one party standing for the publisher itself; waitForAsyncRequestsToComplete
     * arrives for that party.
     */
    private final Phaser phaser = new Phaser(1);
    /**
     * Counts async publishes whose failure handling itself threw; it only shows in the End and
     * Cancel log lines.
     */
    private final AtomicLong failedRequests = new AtomicLong();
    private final AtomicInteger recordCount = new AtomicInteger();
    private final AtomicLong bytesCount = new AtomicLong();
    private final long creationTime;
    private final PublishMode publishMode;
    private final BatchRun batchRun;
    private final ResponseAnalyzer responseAnalyzer;
    /**
     * True only when the executor came from defaultExecutorService; it decides whether end and
     * cancel shut the executor down.
     */
    private final boolean inBuildExecutorService;

    /**
     * Lets only the first call of waitForAsyncRequestsToComplete arrive at the phaser and wait.
     */
    private final AtomicBoolean asyncArriveAndAwait = new AtomicBoolean();

    /**
     * Builds a private executor sized by maxParallelRequests and marks it as owned, so end or
     * cancel shuts it down.
     */
    BatchPublisherImpl(RestRequestExecutor restRequestExecutor, BatchRun batchRun, Integer maxParallelRequests,
                       ResponseAnalyzer responseAnalyzer) {
        this(restRequestExecutor, batchRun, defaultExecutorService(batchRun.getNamespace(), maxParallelRequests), true, responseAnalyzer);
    }

    /**
     * Uses a caller-supplied executor, which end and cancel leave running.
     */
    BatchPublisherImpl(RestRequestExecutor restRequestExecutor, BatchRun batchRun, ExecutorService executorService,
                       ResponseAnalyzer responseAnalyzer) {
        this(restRequestExecutor, batchRun, executorService, false, responseAnalyzer);
    }

    private BatchPublisherImpl(RestRequestExecutor restRequestExecutor, BatchRun batchRun, ExecutorService executorService,
                               boolean inBuildExecutorService, ResponseAnalyzer responseAnalyzer) {
        this.restRequestExecutor = restRequestExecutor;
        this.namespace = batchRun.getNamespace();
        this.dictionaryVersion = batchRun.getDictionaryVersion();
        this.batchId = batchRun.getBatchId();
        this.batchRunId = batchRun.getBatchRunId();
        this.asOf = batchRun.getAsOf();
        this.runDate = batchRun.getRunDate();
        this.version = batchRun.getVersion();
        this.retentionDate = batchRun.getRetentionDate();
        this.publishMode = batchRun.getPublishMode();
        this.batchRun = batchRun;
        this.responseAnalyzer = responseAnalyzer;
        this.creationTime = System.currentTimeMillis();
        this.executorService = executorService;
        this.inBuildExecutorService = inBuildExecutorService;
    }

    @Override
    public void publishSync(PublishEntityRequest request, int recordCount) throws ClientRequestFailedException,
            InvalidRestRequestException {
        final long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<PublishEntityRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);

        responseAnalyzer.analyzeAndLog("publish", request.getRequestId(), request.getNamespace(),
                request.getEntityName(), System.currentTimeMillis() - requestStartTime, request.getDataSizeInBytes(),
                request::requestInfo, listener.getThrowable(), listener.getResponse());

        // Counting after analyzeAndLog means a request that the analysis turns into an exception
        // adds no records or bytes.
        this.recordCount.addAndGet(recordCount);
        this.bytesCount.addAndGet(request.getDataSizeInBytes());
    }

    @Override
    public void publishAsync(PublishEntityRequest request, int recordCount,
                             RequestStatusListener<PublishEntityRequest> listener) {
        // Registered before submit so the party exists before the task can arrive; registering
        // inside the task could let a waiting end advance the phase before this task was counted.
        phaser.register();
        executorService.submit(() -> {
            final long requestStartTime = System.currentTimeMillis();
            try {
                restRequestExecutor.execute(request, listener);

                responseAnalyzer.analyzeAndLog("publish", request.getRequestId(), request.getNamespace(),
                        request.getEntityName(), System.currentTimeMillis() - requestStartTime,
                        request.getDataSizeInBytes(), request::requestInfo, listener.getThrowable(), listener.getResponse());

                // Reached only if analyzeAndLog found no failure, so failed requests add no records
                // or bytes.
                bytesCount.addAndGet(request.getDataSizeInBytes());
                BatchPublisherImpl.this.recordCount.addAndGet(recordCount);
            } catch (Throwable t) {
                // When the request or its analysis throws, the error is analyzed again with the
                // caught throwable; only if that second analysis also throws is the request
                // counted as failed and the listener told through onException.
                try {
                    LOG.error("Rest Request failed ", t);

                    responseAnalyzer.analyzeAndLog("publish", request.getRequestId(), request.getNamespace(),
                            request.getEntityName(), System.currentTimeMillis() - requestStartTime,
                            request.getDataSizeInBytes(), request::requestInfo, t, listener.getResponse());
                } catch (Throwable ne) {
                    failedRequests.incrementAndGet();
                    listener.onException(request, ne, false);
                }
            } finally {
                // Arrives on every path, so a failed task never leaves
                // waitForAsyncRequestsToComplete waiting on its party.
                phaser.arrive();
            }
        });
    }

    @Override
    public void delete(@Nonnull String entityName, @Nonnull List<String> entitiesId, @Nullable Date from, @Nullable Date to,
                       String requestID) throws InvalidRestRequestException, ClientRequestFailedException {
        delete(entityName, entitiesId, from, to, null, requestID);
    }

    @Override
    public void delete(@Nonnull String entityName, @Nonnull List<String> entitiesId, @Nullable Date from, @Nullable Date to,
                       String timeseriesField, String requestID) throws InvalidRestRequestException, ClientRequestFailedException {
        final long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<DeleteRequest> listener = new RequestStatusListenerImpl<>();
        DeleteRequest request;

        DeleteRequest.DeleteRequestBuilder requestBuilder = DeleteRequest.newRequest(namespace, entityName)
                .requestId(requestID)
                .batchRunId(batchRunId);

        // Both dates null gives a delete by ids only; if either date is set the delete carries the
        // range, plus the time-series field when one is given. Example: from set, to null and no
        // field takes the second branch.
        if (from == null && to == null) {
            request = requestBuilder.entitiesId(entitiesId)
                    .build();
        } else if (timeseriesField == null) {
            request = requestBuilder.entitiesWithRange(entitiesId, from, to)
                    .build();
        } else {
            request = requestBuilder.entitiesWithRange(entitiesId, from, to, timeseriesField)
                    .build();
        }
        restRequestExecutor.execute(request, listener);

        // Deletes and batch events pass -1 where publishes pass their data size.
        responseAnalyzer.analyzeAndLog("delete", request.getRequestId(), request.getNamespace(),
                request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo,
                listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void start(String requestId, String apiKey) throws InvalidRestRequestException, ClientRequestFailedException {
        final long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<BatchEventRequest> listener = new RequestStatusListenerImpl<>();
        BatchEventRequest request = buildBatchEventRequest(requestId, "Start", apiKey);
        restRequestExecutor.execute(request, listener);

        responseAnalyzer.analyzeAndLog("Start", requestId, namespace, "BatchRun",
                System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(),
                listener.getResponse());
    }

    @Override
    public void end(String requestId, String apiKey) throws InvalidRestRequestException, ClientRequestFailedException {
        final long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<BatchEventRequest> listener = new RequestStatusListenerImpl<>();

        // wait for all pending publish requests to be completed
        waitForAsyncRequestsToComplete();

        // Built after waiting, so the record count in the End event includes every async publish
        // that finished and passed analysis.
        BatchEventRequest request = buildBatchEventRequest(requestId, "End", apiKey);
        restRequestExecutor.execute(request, listener);

        long failed = failedRequests.get();
        LOG.info("Batch complete " + (failed > 0 ? " with " + failed + " failed requests." : "successful."));
        // Shutdown comes before the End response is analyzed, so an owned executor is shut down
        // even when that analysis throws.
        Conditions.iff(inBuildExecutorService, executorService::shutdown);

        responseAnalyzer.analyzeAndLog("End", requestId, namespace, "BatchRun",
                System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(),
                listener.getResponse());
    }

    @Override
    public void waitForAsyncRequestsToComplete() {
        if (this.asyncArriveAndAwait.compareAndSet(false, true)) {
            // Example: after three publishAsync calls four parties are registered; this blocks
            // until the three tasks have arrived, then the phase advances. A second call returns
            // at once without waiting, even if more async publishes were submitted since.
            this.phaser.arriveAndAwaitAdvance();
        }
    }

    @Override
    public void cancel(String requestId, String apiKey) throws InvalidRestRequestException, ClientRequestFailedException {
        final long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<BatchEventRequest> listener = new RequestStatusListenerImpl<>();
        // Unlike end, cancel does not wait for async publishes, so the record count it sends
        // covers only those finished so far, and tasks already submitted still run after an owned
        // executor is shut down.
        BatchEventRequest request = buildBatchEventRequest(requestId, "Cancel", apiKey);
        restRequestExecutor.execute(request, listener);

        long failed = failedRequests.get();
        LOG.info("Batch Cancelled " + (failed > 0 ? " with " + failed + " failed requests." : "successful."));
        Conditions.iff(inBuildExecutorService, executorService::shutdown);

        responseAnalyzer.analyzeAndLog("Cancel", requestId, namespace, "BatchRun",
                System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(),
                listener.getResponse());
    }

    private BatchEventRequest buildBatchEventRequest(String requestId, String batchEvent, String apiKey) {
        return BatchEventRequest.newBuilder(namespace, batchId, dictionaryVersion)
                .requestId(requestId)
                .batchRunId(this.batchRunId)
                .eventType(batchEvent)
                .asOf(asOf)
                .runDate(runDate)
                .version(version)
                .retentionDate(retentionDate)
                .recordCount(recordCount.get())
                .publishMode(publishMode)
                .apiKey(apiKey)
                .waitForMergeDone(batchRun.waitForMergeDone())
                .clearBatchRunWithSameAsOf(batchRun.clearBatchRunsWithSameAsOf())
                .incrementFrom(batchRun.incrementFrom())
                .build();
    }

    @Override
    public long getPublishedBytes() {
        return bytesCount.get();
    }

    @Override
    public int getRecordCount() {
        return recordCount.get();
    }

    @Override
    public String getBatchRunId() {
        return batchRunId;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getPublisherId() {
        // The publisher id is the publish URL from the executor's client configuration.
        return restRequestExecutor.getClientConfig().getPublishUrl();
    }

    private static ExecutorService defaultExecutorService(String namespace, Integer maxParallelRequests) {
        // Passes maxParallelRequests and a label built from the namespace to ClientUtils.
        return ClientUtils.executorService(maxParallelRequests, namespace + " rest publisher ");
    }

}
