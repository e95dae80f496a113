/*
 * Declares the retrieval client contract: starting and stopping, API key access and invalidation,
 * metadata and version lookups, filter-driven reads, dictionary lookups, and creation of stream
 * and CDC cursors. The static factory is the only way shown to get an instance, and it always
 * builds N6RetrievalRestClientImpl from the given config. A single RestFilter can be run three
 * ways, giving the body as a String, as an InputStream, or as a full HttpResponse with status and
 * headers.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.internal.N6RetrievalRestClientImpl;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * N6RetrievalRestClient for retrieving data
 */
public interface N6RetrievalRestClient {

    static N6RetrievalRestClient newInstance(RetrievalClientConfig clientConfig) {
        return new N6RetrievalRestClientImpl(clientConfig);
    }


    void start() throws Exception;

    void stop() throws Exception;

    String getApiKey() throws Exception;

    void invalidateApiKey() throws Exception;

    String getMeta() throws ClientRequestFailedException, InvalidRestRequestException;

    String getMeta(String namespace) throws ClientRequestFailedException, InvalidRestRequestException;

    String getMeta(String namespace, String entityName) throws ClientRequestFailedException,
            InvalidRestRequestException;

    String getTypeMeta(String namespace, String entityName) throws ClientRequestFailedException,
            InvalidRestRequestException;

    String getTypeMeta(String namespace, String entityName, String typeName) throws ClientRequestFailedException,
            InvalidRestRequestException;

    String get(RestFilter filter) throws InvalidRestRequestException, ClientRequestFailedException;

    InputStream retrieve(RestFilter filter) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * HttpResponse is Closeable, and closing it closes the body stream, so the caller decides when
     * the body is released.
     */
    HttpResponse request(RestFilter filter) throws InvalidRestRequestException, ClientRequestFailedException;

    String getVersion() throws ClientRequestFailedException, InvalidRestRequestException;

    /** Fetches dictionary content by name and key. */
    String getDictionary(@Nonnull String dictionaryName, @Nullable String key) throws Exception;

    StreamCursor stream(String entityName);

    /**
     * The CdcType chosen here selects snapshot or time-series change capture for the returned
     * cursor.
     */
    CdcCursor cdc(String entityName, CdcType cdcType);


    RetrievalClientConfig getClientConfig();

    /**
     * These three getters expose the config, executor and response analyzer the client works with.
     */
    RetrievalRequestExecutor getExecutor();

    ResponseAnalyzer getResponseAnalyzer();
}
