/*
 * Guice singleton that builds the request objects of the consumer API. Every factory method asks
 * the wrapped ApiRetrievalClient for its current retrieval client and passes that client's config,
 * executor and response analyzer into a new request, so each call returns a fresh request object.
 * getDictionary is the one method that also sends a request and parses its response.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.datadictionary.Dictionaries;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.restclient.consumer.x6.X6ConsumerRequest;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.dalsatro.n6platform.restclient.wrapper.ApiRetrievalClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Singleton
public class ConsumerAPIClient {

    private final ApiRetrievalClient apiRetrievalClient;

    @Inject
    public ConsumerAPIClient(final ApiRetrievalClient apiRetrievalClient) {
        this.apiRetrievalClient = apiRetrievalClient;

    }

    /**
     * The request is not sent here; callers chain parameters on it and then call one of its
     * execute methods.
     */
    public LatestConsumerRequest latestRequest(String namespace, String entity) {
        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();
        RetrievalClientConfig clientConfig = retrievalClient.getClientConfig();
        RetrievalRequestExecutor executor = retrievalClient.getExecutor();
        ResponseAnalyzer responseAnalyzer = retrievalClient.getResponseAnalyzer();
        
        // LatestConsumerRequest and TimeSeriesConsumerRequest take the config before the executor,
        // while the stream, CDC, X6 and base request constructors take the executor first; check
        // the order when editing these calls.
        return new LatestConsumerRequest(namespace, entity, clientConfig, executor, responseAnalyzer);
    }
    
    public TimeSeriesConsumerRequest timeSeriesRequest(String namespace, String entity) {
        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();
        RetrievalClientConfig clientConfig = retrievalClient.getClientConfig();
        RetrievalRequestExecutor executor = retrievalClient.getExecutor();
        ResponseAnalyzer responseAnalyzer = retrievalClient.getResponseAnalyzer();

        return new TimeSeriesConsumerRequest(namespace, entity, clientConfig, executor, responseAnalyzer);

    }

    /**
     * Sends a request to the dictionary service with no entity, reads the whole body into memory
     * and parses it as UTF-8 JSON; try-with-resources closes the response even if parsing throws.
     */
    public Dictionary getDictionary(String namespace) throws InvalidRestRequestException, ClientRequestFailedException,
            IOException {
        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();
        try (HttpResponse httpResponse = new BaseConsumerRequest<>(namespace, null, "dictionary",
                retrievalClient.getExecutor(), retrievalClient.getClientConfig(),
                retrievalClient.getResponseAnalyzer()).executeRequest()) {
            byte[] bytes = httpResponse.inputStream().readAllBytes();
            return Dictionaries.fromJson(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /**
     * Unlike the other factories, no namespace is passed; the request is scoped by entity alone.
     */
    public X6ConsumerRequest x6Request(String entity) {
        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();     
        return new X6ConsumerRequest(entity, retrievalClient.getExecutor(),
                retrievalClient.getClientConfig(), retrievalClient.getResponseAnalyzer());
    }

    /**
     * Reads the key from the current retrieval client on each call rather than keeping a copy.
     */
    public String getAPIKey() throws Exception {
        return apiRetrievalClient.getRetrievalClient().getApiKey();
    }
    
    public StreamConsumerRequest streamRequest(String namespace) {
        return streamRequest(namespace, null);
    }    

    public StreamConsumerRequest streamRequest(String namespace, String entity) {
        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();
        RetrievalClientConfig clientConfig = retrievalClient.getClientConfig();
        RetrievalRequestExecutor executor = retrievalClient.getExecutor();
        ResponseAnalyzer responseAnalyzer = retrievalClient.getResponseAnalyzer();
        return new StreamConsumerRequest(namespace, entity, executor, clientConfig, responseAnalyzer);
    }
    
    /**
     * cdcType is passed through unchanged, and the request is built for the namespace with no
     * entity.
     */
    public CdcConsumerRequest cdcRequest(String namespace, CdcType cdcType) {

        N6RetrievalRestClient retrievalClient = apiRetrievalClient.getRetrievalClient();
        RetrievalClientConfig clientConfig = retrievalClient.getClientConfig();
        RetrievalRequestExecutor executor = retrievalClient.getExecutor();
        ResponseAnalyzer responseAnalyzer = retrievalClient.getResponseAnalyzer();
        return new CdcConsumerRequest(namespace, cdcType, executor, clientConfig, responseAnalyzer);
    }
}
