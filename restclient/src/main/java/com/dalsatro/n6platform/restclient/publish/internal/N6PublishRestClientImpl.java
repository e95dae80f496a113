/*
 * Implements the publish client over one RestRequestExecutor and one ResponseAnalyzer. Each
 * one-shot operation follows the same path: note the start time, create a
 * RequestStatusListenerImpl, and call execute, which reports into the listener. The elapsed time,
 * request info, recorded throwable and response then go to analyzeAndLog under an operation tag.
 * Lifecycle and API key calls delegate to the executor. The factory methods hand the same executor
 * and analyzer to batch, update and event publishers, so every publisher shares them.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.JsonParser;
import com.dalsatro.n6platform.restclient.MessageType;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.BatchPublisher;
import com.dalsatro.n6platform.restclient.publish.EventPublisher;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.UpdatePublisher;
import com.dalsatro.n6platform.restclient.publish.request.AttachmentUploadRequest;
import com.dalsatro.n6platform.restclient.publish.request.BatchDefinition;
import com.dalsatro.n6platform.restclient.publish.request.BatchRun;
import com.dalsatro.n6platform.restclient.publish.request.BulkUpdateRequest;
import com.dalsatro.n6platform.restclient.publish.request.CheckResult;
import com.dalsatro.n6platform.restclient.publish.request.DeleteByKeyRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRetentionRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteWithPayloadRequest;
import com.dalsatro.n6platform.restclient.publish.request.PingRequest;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.restclient.publish.request.PurgeRequest;
import com.dalsatro.n6platform.util.basic.Guards;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import software.amazon.awssdk.annotations.NotNull;

public class N6PublishRestClientImpl implements N6PublishRestClient {
    /**
     * Static and shared by all instances. In this class it is used only to parse the dictionary
     * list.
     */
    private static final ObjectMapper objectMapper= new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final RestRequestExecutor restRequestExecutor;
    private final ResponseAnalyzer responseAnalyzer;


    public N6PublishRestClientImpl(@Nonnull PublishClientConfig clientConfig) {
        this(clientConfig, new ResponseAnalyzer());
    }
    
    public N6PublishRestClientImpl(@Nonnull PublishClientConfig clientConfig, @Nonnull ResponseAnalyzer responseAnalyzer) {
        this(responseAnalyzer, new RestRequestExecutor(clientConfig));
    }


    /**
     * Lets tests supply their own executor and analyzer directly.
     */
    @VisibleForTesting
    public N6PublishRestClientImpl(@Nonnull ResponseAnalyzer responseAnalyzer, @Nonnull RestRequestExecutor restRequestExecutor) {
        this.restRequestExecutor = restRequestExecutor;
        this.responseAnalyzer = responseAnalyzer;
    }

    public static N6PublishRestClient createStarted(@Nonnull PublishClientConfig clientConfig, @Nonnull ResponseAnalyzer responseAnalyzer) {
        N6PublishRestClient client = new N6PublishRestClientImpl(clientConfig, responseAnalyzer);
        // Starts the client before returning it. The checked exception from start is wrapped
        // through Guards.uncheckedR.
        Guards.uncheckedR(client::start);
        return client;
    }


    @Override
    public void start() throws Exception {
        restRequestExecutor.start();
    }

    @Override
    public void stop() throws Exception {
        restRequestExecutor.stop();
    }

    @Override
    public String getApiKey() throws Exception {
        return restRequestExecutor.getApiKey();
    }

    @Override
    public void renewApiKey() throws Exception {
        restRequestExecutor.renew();
    }

    @Override
    public void invalidateApiKey() throws Exception {
        restRequestExecutor.invalidateApiKey();
    }

    /**
     * Sends a ping through the executor and reads only the listener's throwable.
     */
    @Override
    public CheckResult checkConnection() {
        RequestStatusListenerImpl<PingRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(new PingRequest(), listener);
        Throwable throwable = listener.getThrowable();
        final boolean connected;
        final String message;
        if (throwable == null) {
            connected = true;
            message = "Connected";
        } else {
            connected = false;
            // The message is whatever the throwable carries, which may be null.
            message = throwable.getMessage();
        }
        return new CheckResult(connected, message);
    }


    @Override
    public String getDictionary(String namespace, String apiKey) throws Exception {
        return restRequestExecutor.getDictionaryProvider().getDictionary(namespace, apiKey);
    }

    @Override
    public List<String> listDictionaries(String apiKey) throws Exception{
        // The text is parsed as a JSON array into a raw List. Entries that are not JSON strings
        // would become other types despite the List<String> return type.
        return objectMapper.readValue(restRequestExecutor.getDictionaryProvider().listDictionaries(apiKey),List.class);
    }

    @Override
    public void delete(@Nonnull DeleteRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<DeleteRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // The value -1 fills the argument that createBatch fills with the payload byte size.
        responseAnalyzer.analyzeAndLog("delete", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }


    @Override
    public void delete(@Nonnull DeleteWithPayloadRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<DeleteWithPayloadRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // Same flow as the plain delete, logged under "deleteWithPayload".
        responseAnalyzer.analyzeAndLog("deleteWithPayload", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void delete(@Nonnull DeleteByKeyRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<DeleteByKeyRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // Same flow, logged under "deleteByKey".
        responseAnalyzer.analyzeAndLog("deleteByKey", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }


    @Override
    public void delete(@NotNull DeleteRetentionRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<DeleteRetentionRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // Same flow, logged under "deleteRetention".
        responseAnalyzer.analyzeAndLog("deleteRetention", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void purge(@Nonnull PurgeRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<PurgeRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // Same flow, logged under "purge".
        responseAnalyzer.analyzeAndLog("purge", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void bulkUpdate(@Nonnull BulkUpdateRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        // The listener is typed on InboundRequest rather than BulkUpdateRequest. The outcome is
        // read from it the same way as in the other operations.
        RequestStatusListenerImpl<InboundRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        responseAnalyzer.analyzeAndLog("bulkUpdate", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void createBatch(@Nonnull String namespace, @Nonnull BatchDefinition batchDefinition, @Nonnull String requestId, String apiKey) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        // The batch definition is serialized to JSON and published as a MERGE of entity "Batch",
        // with the builder's third argument fixed at 1.
        final String json = JsonParser.toJsonString(batchDefinition);
        PublishEntityRequest request = PublishEntityRequest.newBuilder(namespace, "Batch", 1).dataFormat(DataFormat.JSON).dataAsString(json).requestId(requestId).apiKey(apiKey).messageType(MessageType.MERGE).build();
        RequestStatusListenerImpl<PublishEntityRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        // The entity is logged as the literal "Batch", and the size comes from the built request's
        // payload.
        responseAnalyzer.analyzeAndLog("createBatch", requestId, namespace, "Batch", System.currentTimeMillis() - requestStartTime, request.getDataSizeInBytes(), request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void deleteBatch(@Nonnull String namespace, @Nonnull String batchId, @Nonnull String requestId, String apiKey) throws InvalidRestRequestException, ClientRequestFailedException {
        // Reuses delete(DeleteRequest) with a list holding just this batch id, so the outcome is
        // logged under the "delete" tag.
        delete(DeleteRequest.newRequest(namespace, "Batch").requestId(requestId).apiKey(apiKey).entitiesId(Lists.newArrayList(batchId)).build());
    }

    @Override
    public void uploadAttachment(AttachmentUploadRequest request) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        RequestStatusListenerImpl<AttachmentUploadRequest> listener = new RequestStatusListenerImpl<>();
        restRequestExecutor.execute(request, listener);
        responseAnalyzer.analyzeAndLog("uploadAttachment", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, -1, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public BatchPublisher createBatchPublisher(@Nonnull BatchRun batchRun, int maxParallelRequests) {
        // Each call returns a new publisher that shares this client's executor and analyzer.
        return new BatchPublisherImpl(restRequestExecutor,batchRun, maxParallelRequests,responseAnalyzer);
    }

    @Override
    public BatchPublisher createBatchPublisher(@Nonnull BatchRun batchRun, @Nonnull ExecutorService executorService) {
        return new BatchPublisherImpl(restRequestExecutor,batchRun, executorService,responseAnalyzer);
    }



    @Override
    public UpdatePublisher createUpdatePublisher(int maxParallelRequests) {
        return new UpdatePublisherImpl(restRequestExecutor, maxParallelRequests, responseAnalyzer);
    }


    @Override
    public UpdatePublisher createUpdatePublisher(@Nonnull ExecutorService executorService) {
        return new UpdatePublisherImpl(restRequestExecutor, executorService, responseAnalyzer);
    }


    @Override
    public EventPublisher createEventPublisher(int maxParallelRequests) {
        // The returned publisher builds and owns its pool, so its shutdown() closes that pool.
        return new EventPublisherImpl(restRequestExecutor, maxParallelRequests, responseAnalyzer);
    }

    @Override
    public EventPublisher createEventPublisher(@Nonnull ExecutorService executorService) {
        // The caller's pool is only borrowed, so the publisher's shutdown() leaves it running.
        return new EventPublisherImpl(restRequestExecutor, executorService, responseAnalyzer);
    }

}
