package com.dalsatro.n6platform.restclient.consumer;

import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * CDC consumer request.
 *
 * <p>The class builds a get request using the valid parameters passed in subsequent method calls.
 * This class is not thread safe.
 */
public class CdcConsumerRequest extends BaseConsumerRequest<CdcConsumerRequest> {

    public CdcConsumerRequest(
            String namespace,
            CdcType cdcType,
            RetrievalRequestExecutor executor,
            RetrievalClientConfig clientConfig,
            ResponseAnalyzer responseAnalyzer) {
        // No entity, so the URL is {apiUrl}/{namespace}/cdc.
        super(namespace, null, "cdc", executor, clientConfig, responseAnalyzer);

        // Sent as String.valueOf(cdcType). A null type leaves out the parameter.
        param("cdcType", cdcType);
    }

    /**
     * Continue retrieving change events after certain id, with cursor paging
     *
     * @param afterId the scan id to retrieve after
     * @return this
     */
    public CdcConsumerRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    /**
     * Include cdc events for certain entity arrays.
     *
     * @param entities the entities to add
     * @return this
     */
    public CdcConsumerRequest entities(@Nonnull List<String> entities) {
        // The list goes out as one comma-joined entity value and is not counted in requestSize.
        param("entity", entities);
        return this;
    }

    /**
     * Starts consuming change events from certain cursor.
     *
     * @param cursor the cursor to consume change events after
     * @return this
     */
    public CdcConsumerRequest cursor(long cursor) {
        // A primitive long, so a cursor value is always sent, including 0.
        param("cursor", cursor);
        return this;
    }

    /**
     * The partition base number
     *
     * @param modulus the partition base
     * @return this
     */
    public CdcConsumerRequest modulus(@Nonnull Integer modulus) {
        param("modulus", modulus);
        return this;
    }

    /**
     * @param mode event types to enable
     * @return this
     */
    public CdcConsumerRequest mode(@Nonnull String mode) {
        param("mode", mode);
        return this;
    }

    /**
     * @param part partition number
     * @return this
     */
    public CdcConsumerRequest part(@Nonnull Integer part) {
        param("part", part);
        return this;
    }

    /**
     * Apply the start of a time range.
     *
     * @param from the from date in ISO format
     * @return this
     */
    public CdcConsumerRequest from(@Nonnull String from) {
        param("from", from);
        return this;
    }

    /**
     * @param to the to date in ISO format
     * @return this
     */
    public CdcConsumerRequest to(@Nonnull String to) {
        param("to", to);
        return this;
    }

    /**
     * @param level the trace level
     * @return this
     */
    public CdcConsumerRequest trace(@Nonnull String level) {
        param("trace", level);
        return this;
    }

    /**
     * @param showMessage set message display
     * @return this
     */
    public CdcConsumerRequest showMessage(boolean showMessage) {
        // Sent as "true" or "false". The primitive means the parameter is always present.
        param("showMessage", showMessage);
        return this;
    }

    /**
     * Consume after the server side scan cursor.
     *
     * @return this
     */
    public CdcConsumerRequest last() {
        // Uses the same "after" parameter as after(String), with the value "scan".
        param("after", "scan");
        return this;
    }

    /**
     * Execute the http request and parse the response in the invoking thread
     *
     * @param dictionary      the data dictionary
     * @param cdcEventHandler the event handler interface
     * @throws InvalidRestRequestException
     * @throws ClientRequestFailedException
     * @throws IOException
     */
    public void execute(
            Dictionary dictionary,
            CdcResponseHandler cdcEventHandler
    ) throws InvalidRestRequestException, ClientRequestFailedException, IOException {

        long before = System.currentTimeMillis();

        // The response is closed when the block ends. The body is copied into bytes first, so
        // parsing does not depend on the open response.
        try (HttpResponse response = executeRequest()) {

            byte[] bytes = response.inputStream().readAllBytes();

            // The handler sees success only after the whole body has been read, and before any
            // event is parsed.
            cdcEventHandler.onRequestSucceed();

            long retrievedAt = System.currentTimeMillis();
            CdcResponseParser responseParser = new CdcResponseParser(dictionary, cdcEventHandler);

            // The first duration is fetch time, measured from before the request to the end of the
            // read. The second is the delay before parsing starts.
            responseParser.parse(
                    getUri(),  // for error display purpose
                    bytes,
                    retrievedAt - before,
                    System.currentTimeMillis() - retrievedAt
            );
        }
    }

    /**
     * Executes the http request in the invoking thread and parses the response on the given executor.
     *
     * @param dictionary       the data dictionary
     * @param cdcEventHandler  the event handler interface
     * @param responseExecutor executor the response is parsed on
     * @param exceptionHandler exception handler, invoked in executor thread for exception encountered while parsing
     * @throws InvalidRestRequestException
     * @throws ClientRequestFailedException
     * @throws IOException
     */
    public void executeAsync(
            Dictionary dictionary,
            CdcResponseHandler cdcEventHandler,
            Executor responseExecutor,
            Consumer<IOException> exceptionHandler
    ) throws InvalidRestRequestException, ClientRequestFailedException, IOException {

        long before = System.currentTimeMillis();

        try (HttpResponse response = executeRequest()) {
            // Reading every byte before handing off lets the response close here while parsing
            // goes on later on another thread.
            byte[] bytes = response.inputStream().readAllBytes();

            cdcEventHandler.onRequestSucceed();

            long retrievedAt = System.currentTimeMillis();
            CdcResponseParser responseParser = new CdcResponseParser(dictionary, cdcEventHandler);

            // Runs after this method may have returned. The second duration then includes the time
            // the task waited in the executor.
            responseExecutor.execute(() -> {
                try {
                    responseParser
                            .parse(
                                    getUri(),  // for error display purpose
                                    bytes,
                                    retrievedAt - before,
                                    System.currentTimeMillis() - retrievedAt
                            );
                } catch (IOException e) {
                    // Only IOException reaches exceptionHandler. Other exceptions from parse
                    // propagate out of the task to the executor.
                    exceptionHandler.accept(e);
                }
            });
        }
    }
}
