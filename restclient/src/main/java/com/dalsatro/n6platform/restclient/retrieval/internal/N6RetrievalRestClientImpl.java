/*
 * Serves as the client entry point. It holds one config, one request executor and one response
 * analyzer and shares them with every request and cursor it creates. start, stop and the API key
 * methods delegate to the executor. Metadata and version calls send a SimpleRequest and read the
 * body as a string. get, retrieve and request send an ApiRetrievalRequest through executeWith,
 * which times the call, reports it to the analyzer and returns null on failure unless the analyzer
 * throws. stream and cdc return a new cursor object on each call; each cursor performs its own
 * requests later.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.google.common.annotations.VisibleForTesting;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.CdcCursor;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RestFilter;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.StreamCursor;
import com.dalsatro.n6platform.util.basic.ComputableWithThrowable;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Retrieves data using N6 retrieval client.
 * </p>
 *
 */
public class N6RetrievalRestClientImpl implements N6RetrievalRestClient {

    private final RetrievalClientConfig clientConfig;
    private final RetrievalRequestExecutor executor;
    private final ResponseAnalyzer responseAnalyzer;

    public N6RetrievalRestClientImpl(RetrievalClientConfig clientConfig) {
        // Uses a fresh default analyzer when none is given.
        this(clientConfig, new ResponseAnalyzer());
    }

    public N6RetrievalRestClientImpl(@Nonnull RetrievalClientConfig clientConfig,
                                     @Nonnull ResponseAnalyzer responseAnalyzer) {
        // Builds its own executor from the same config, so the executor and this client always
        // share settings.
        this(clientConfig, responseAnalyzer, new RetrievalRequestExecutor(clientConfig));
    }

    /**
     * N6 retrieval rest client implementation allowing any retrieval request executor.
     * This constructor should be used in test cases only.
     *
     * @param clientConfig the clientConfig
     * @param responseAnalyzer the response analyzer
     * @param retrievalRequestExecutor the retrieval request executor
     */
    @VisibleForTesting
    public N6RetrievalRestClientImpl(@Nonnull RetrievalClientConfig clientConfig,
                                     @Nonnull ResponseAnalyzer responseAnalyzer,
                                     @Nonnull RetrievalRequestExecutor retrievalRequestExecutor) {
        this.clientConfig = clientConfig;
        this.executor = retrievalRequestExecutor;
        this.responseAnalyzer = responseAnalyzer;
    }

    /**
     * start's checked exception goes through Guards.uncheckedR, which is why this factory declares
     * none.
     */
    public static N6RetrievalRestClient createStarted(@Nonnull RetrievalClientConfig clientConfig,
                                                      @Nonnull ResponseAnalyzer responseAnalyzer) {
        N6RetrievalRestClientImpl n6RetrievalRestClient = new N6RetrievalRestClientImpl(clientConfig, responseAnalyzer);
        Guards.uncheckedR(n6RetrievalRestClient::start);
        return n6RetrievalRestClient;
    }

    @Override
    public void start() throws Exception {
        executor.start();
    }


    @Override
    public void stop() throws Exception{
        executor.stop();
    }

    @Override
    public String getApiKey() throws Exception {
        return executor.getApiKey();
    }

    @Override
    public void invalidateApiKey() throws Exception {
        executor.invalidateApiKey();
    }

    @Override
    public String getVersion() throws ClientRequestFailedException, InvalidRestRequestException {
        final String uri = clientConfig.getApiUrl() + "/version";
        // Sends no API key of its own, passing null to SimpleRequest.
        return executor.executeRequest(new SimpleRequest(uri, clientConfig, null), OutType.STRING);
    }

    @Override
    public String getDictionary(@Nonnull String namespace, @Nullable String apiKey) throws Exception {
        return executor.getDictionary(namespace,apiKey);
    }

    @Override
    public String getMeta() throws ClientRequestFailedException, InvalidRestRequestException {
        final String uri = clientConfig.getApiUrl() + "/meta";
        return executor.executeRequest(new SimpleRequest(uri, clientConfig, null), OutType.STRING);
    }

    @Override
    public String getMeta(String namespace) throws ClientRequestFailedException, InvalidRestRequestException {
        // Delegates with a null key, leaving key selection to the request.
        return getMeta(namespace, null);
    }

    @Override
    public String getMeta(String namespace, String apiKey) throws ClientRequestFailedException, InvalidRestRequestException {
        final String uri = clientConfig.getApiUrl() + "/" +  namespace + "/meta";
        return executor.executeRequest(new SimpleRequest(uri, clientConfig, apiKey), OutType.STRING);
    }

    @Override
    public String getTypeMeta(String  namespace, String type) throws ClientRequestFailedException, InvalidRestRequestException {
        return getTypeMeta(namespace, type, null);
    }

    @Override
    public String getTypeMeta(String namespace, String type, String apiKey) throws ClientRequestFailedException, InvalidRestRequestException {
        // For namespace orders and type item this gives the API URL followed by /orders/item/meta.
        final String uri = clientConfig.getApiUrl() + "/" + namespace  + "/" + type + "/meta";
        return executor.executeRequest(new SimpleRequest(uri, clientConfig, apiKey),OutType.STRING);
    }

    @Override
    public String get(RestFilter restFilter) throws InvalidRestRequestException, ClientRequestFailedException {
        // Reads the whole body as a UTF-8 string; a failure gives null if the analyzer does not
        // throw.
        return executeWith("get", restFilter.getNamespace(), restFilter.getEntityName(), restFilter.getRequestId(), restFilter::requestInfo, () -> executor.executeRequest(new ApiRetrievalRequest(restFilter, clientConfig), OutType.STRING));
    }

    @Override
    public InputStream retrieve(RestFilter restFilter) throws InvalidRestRequestException, ClientRequestFailedException {
        // Returns the response stream as it is, without reading it.
        return executeWith("retrieve", restFilter.getNamespace(), restFilter.getEntityName(), restFilter.getRequestId(), restFilter::requestInfo, () -> executor.executeRequest(new ApiRetrievalRequest(restFilter, clientConfig), OutType.STREAM));
    }

    @Override
    public HttpResponse request(RestFilter restFilter) throws InvalidRestRequestException, ClientRequestFailedException {
        // Logged under the same retrieve label as retrieve, but returns the body as a
        // CursorResult-style HttpResponse read into bytes.
        return executeWith("retrieve", restFilter.getNamespace(), restFilter.getEntityName(), restFilter.getRequestId(), restFilter::requestInfo, () -> executor.executeRequest( new ApiRetrievalRequest(restFilter, clientConfig), OutType.HTTP_RESPONSE));
    }

    @Override
    public StreamCursor stream(String namespace) {
        // Each call creates an independent cursor; only the executor, config and analyzer are
        // shared.
        return new StreamCursorImpl(namespace, executor, clientConfig, responseAnalyzer);
    }

    @Override
    public CdcCursor cdc(String namespace, CdcType cdcType) {
        // Same sharing as stream; the cursor sends nothing until one of its fetch methods is
        // called.
        return new CdcCursorImpl(namespace,cdcType,executor,clientConfig,responseAnalyzer);
    }

    /**
     * Catches Throwable, reports it with the elapsed milliseconds and returns null, so callers of
     * get, retrieve and request must handle a null result.
     */
    private <T> T executeWith(String operation, String namespace, String entity, String requestId, Supplier<Map<String,Object>> requestInfo, ComputableWithThrowable<T> compute) throws InvalidRestRequestException, ClientRequestFailedException {
        long requestStartTime = System.currentTimeMillis();
        try {
            final T result = compute.compute();
            responseAnalyzer.analyzeAndLog(operation, requestId, namespace, entity, (System.currentTimeMillis() - requestStartTime), -1, requestInfo, null);
            return result;
        } catch (Throwable t) {
            responseAnalyzer.analyzeAndLog(operation, requestId, namespace, entity, (System.currentTimeMillis() - requestStartTime), -1, requestInfo, t);
            return null;
        }
    }

    @Override
    public RetrievalClientConfig getClientConfig() {
        return clientConfig;
    }

    @Override
    public RetrievalRequestExecutor getExecutor() {
        return executor;
    }

    @Override
    public ResponseAnalyzer getResponseAnalyzer() {
        return responseAnalyzer;
    }
}
