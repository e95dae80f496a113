/*
 * Builds a stream request for one namespace and entity through fluent setters that pass values to
 * param and return the same object. Each execute variant then sends the request, reads the whole
 * reply body into memory, calls onRequestSucceed, and hands the bytes to a StreamResponseParser
 * that reports to the given StreamResponseHandler. The variants differ only in where parsing runs:
 * on the calling thread, or on a supplied Executor.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class StreamConsumerRequest extends BaseConsumerRequest<StreamConsumerRequest> {

    /**
     * Unlike TimeSeriesConsumerRequest, this constructor takes the executor before clientConfig,
     * although both hand them to the base constructor in the same order.
     */
    public StreamConsumerRequest(String namespace, String entity, RetrievalRequestExecutor executor,
                                 RetrievalClientConfig clientConfig,
                                 ResponseAnalyzer responseAnalyzer) {
        super(namespace, entity, "stream", executor, clientConfig, responseAnalyzer);
    }

    public StreamConsumerRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    public StreamConsumerRequest aggregate(boolean aggregate){
        param("aggregate", aggregate);
        return this;
    }

    public StreamConsumerRequest cursor(long cursor){
        param("cursor", cursor);
        return this;
    }

    public StreamConsumerRequest modulus(@Nonnull Integer modulus){
        param("modulus", modulus);
        return this;
    }

    public StreamConsumerRequest includeInternalEvents(boolean includeInternalEvents){
        param("includeInternalEvents", includeInternalEvents);
        return this;
    }

    public StreamConsumerRequest part(@Nonnull Integer part){
        param("part", part);
        return this;
    }

    public StreamConsumerRequest from(@Nonnull String from){
        param("from", from);
        return this;
    }

    /**
     * Sets the "to" query parameter.
     */
    public StreamConsumerRequest to(@Nonnull String to){
        param("to", to);
        return this;
    }

    public StreamConsumerRequest messageType(@Nonnull String messageType){
        param("messageType", messageType);
        return this;
    }

    public StreamConsumerRequest mode(@Nonnull String mode){
        param("mode", mode);
        return this;
    }

    public StreamConsumerRequest batchRun(@Nonnull String batchRun){
        param("batchRun", batchRun);
        return this;
    }

    public StreamConsumerRequest trace(@Nonnull String level) {
        param("trace", level);
        return this;
    }

    /**
     * Writes the literal "scan" through the same "after" parameter that after(String) uses for an
     * id.
     */
    public StreamConsumerRequest last() {
        param("after", "scan");
        return this;
    }

    /**
     * Blocks until the reply is read and parsed, and every handler callback runs on the calling
     * thread. retrieveTime covers sending and reading: before 1000 and retrievedAt 1250 give 250.
     * The second timing only spans parser construction.
     */
    public void execute(Dictionary dictionary, StreamResponseHandler handler) throws InvalidRestRequestException,
            ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            byte[] bytes = response.inputStream().readAllBytes();
            // Fires only after the body has been read in full, and before any parse callback. If
            // executeRequest or the read throws, it is never called.
            handler.onRequestSucceed();
            long retrievedAt = System.currentTimeMillis();

            StreamResponseParser responseParser = new StreamResponseParser(namespace, dictionary, handler);
            responseParser.parse(getUri(), bytes, retrievedAt - before,
                    System.currentTimeMillis() - retrievedAt);
        }
    }

    /**
     * Deprecated variant that wraps the parse task in Guards.uncheckedR and takes no exception
     * callback, unlike executeAsync.
     */
    @Deprecated(forRemoval = true, since = "4.11.1")
    public void execute(Dictionary dictionary, StreamResponseHandler handler, Executor executor) throws InvalidRestRequestException,
            ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            // The body is copied into memory before the try block closes the response, so the
            // executor task can parse it even after this method has returned.
            byte[] bytes = response.inputStream().readAllBytes();
            handler.onRequestSucceed();
            long retrievedAt = System.currentTimeMillis();

            StreamResponseParser responseParser = new StreamResponseParser(namespace, dictionary, handler);
            // The parse-queue time is computed when the task actually runs, so it includes any
            // wait in the executor's queue.
            executor.execute(() -> Guards.uncheckedR(
                    () -> responseParser.parse(getUri(), bytes, retrievedAt - before,
                            System.currentTimeMillis() - retrievedAt)));
        }
    }

    /**
     * The request, the read and onRequestSucceed all happen on the calling thread, and their
     * failures are thrown from here. Only parsing moves to the executor.
     */
    public void executeAsync(Dictionary dictionary, StreamResponseHandler handler, Executor executor,
                        Consumer<IOException> exceptionHandler) throws InvalidRestRequestException,
            ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            byte[] bytes = response.inputStream().readAllBytes();
            handler.onRequestSucceed();
            long retrievedAt = System.currentTimeMillis();

            StreamResponseParser responseParser = new StreamResponseParser(namespace, dictionary, handler);
            executor.execute(() -> {
                try {
                    responseParser.parse(getUri(), bytes, retrievedAt - before,
                            System.currentTimeMillis() - retrievedAt);
                } catch (IOException e) {
                   // Runnable cannot throw a checked IOException, so parse failures on the
                   // executor thread go to exceptionHandler. Other exceptions from the task are
                   // not caught here.
                   exceptionHandler.accept(e);
                }
            });
        }
    }

}
