/*
 * Builds a timeseries request for one namespace and entity, with fluent setters that validate some
 * arguments before calling param. Each execute variant sends the request and reads the whole body
 * into memory. It then looks up this request's entity in the given dictionary and hands the bytes
 * to a ConsumerResponseParser that reports to a ConsumerResponseHandler. Parsing runs either on
 * the calling thread or on a supplied Executor. Unlike the stream request, no success callback is
 * made before parsing.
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
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class TimeSeriesConsumerRequest extends BaseConsumerRequest<TimeSeriesConsumerRequest> {

    public TimeSeriesConsumerRequest(String namespace, String entity, RetrievalClientConfig clientConfig,
                                     RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        // Every timeseries request gets envelope set to "true". This constructor takes
        // clientConfig before executor, the reverse of StreamConsumerRequest.
        super(namespace, entity, "timeseries", executor, clientConfig, responseAnalyzer);
        param("envelope", "true");
    }

    public TimeSeriesConsumerRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    public TimeSeriesConsumerRequest groupById(String groupById) {
        // null passes the check and is handed to param unchanged. Any other value besides first or
        // last, such as "max", throws IllegalArgumentException before param is called.
        if (groupById != null && !groupById.equals("first") && !groupById.equals("last")) {
            throw new IllegalArgumentException("Invalid groupById value:" + groupById + ". Supported value: first/last.");
        }
        param("groupById", groupById);
        return this;
    }

    public TimeSeriesConsumerRequest trace(String level) {
        param("trace", level);
        return this;
    }


    public TimeSeriesConsumerRequest sortBy(List<String> sortBy) {
        param("sortBy", sortBy);
        return this;
    }

    public TimeSeriesConsumerRequest showMessage(boolean showMessage) {
        param("showMessage", showMessage);
        return this;
    }

    public TimeSeriesConsumerRequest nextUrl(boolean nextUrl) {
        param("nextUrl", nextUrl);
        return this;
    }

    public TimeSeriesConsumerRequest descending(boolean descending) {
        param("descending", descending);
        return this;
    }

    /**
     * At least one bound is required, and each bound given is sent as epoch milliseconds. For
     * example, 1970-01-01T00:00:02Z becomes 2000.
     */
    public TimeSeriesConsumerRequest range(Instant from, Instant to) {
        if (from == null && to == null) {
            throw new IllegalArgumentException("Fields from and to cannot both be null");
        }
        if (from != null) {
            param("from", from.toEpochMilli());
        }
        if (to != null) {
            param("to", to.toEpochMilli());
        }
        return this;
    }

    /**
     * Deprecated variant that wraps the parse task in Guards.uncheckedR with no exception
     * callback; see executeAsync.
     */
    @Deprecated(forRemoval = true, since = "4.11.1")
    public void execute(Dictionary dictionary, ConsumerResponseHandler handler, Executor executor)
            throws InvalidRestRequestException, ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            byte[] bytes = response.inputStream().readAllBytes();
            long retrievedAt = System.currentTimeMillis();

            // The entity is resolved from this request's entity name on the calling thread, before
            // the task is scheduled.
            ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler);
            executor.execute(() -> Guards.uncheckedR(
                    () -> responseParser.parse(getUri(), bytes, retrievedAt - before,
                            System.currentTimeMillis() - retrievedAt)));
        }
    }

    /**
     * Sends, reads and parses on the calling thread, with the parse wrapped in Guards.uncheckedR.
     * The second timing spans only entity lookup and parser construction.
     */
    public void execute(Dictionary dictionary, ConsumerResponseHandler handler)
            throws InvalidRestRequestException, ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            // Reading the body fully inside the try means parsing works from memory, independent
            // of the response being closed.
            byte[] bytes = response.inputStream().readAllBytes();
            long retrievedAt = System.currentTimeMillis();

            ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler);
            Guards.uncheckedR(
                    () -> responseParser.parse(getUri(), bytes, retrievedAt - before,
                            System.currentTimeMillis() - retrievedAt));
        }
    }

    /**
     * Request and read failures are thrown to the caller, and only parsing moves to the executor.
     * A parse IOException goes to exceptionHandler because Runnable cannot throw it.
     */
    public void executeAsync(Dictionary dictionary, ConsumerResponseHandler handler, Executor executor,
                        Consumer<IOException> exceptionHandler)
            throws InvalidRestRequestException, ClientRequestFailedException, IOException {
        long before = System.currentTimeMillis();
        try (HttpResponse response = executeRequest()) {
            byte[] bytes = response.inputStream().readAllBytes();
            long retrievedAt = System.currentTimeMillis();

            ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler);
            executor.execute(() -> {
                try {
                    // The time since retrieval is taken when the task runs, so it includes
                    // executor queueing. For example, retrievedAt 5000 and a task start of 5040
                    // give 40.
                    responseParser.parse(getUri(), bytes, retrievedAt - before,
                            System.currentTimeMillis() - retrievedAt);
                } catch (IOException e) {
                  exceptionHandler.accept(e);
                }
            });
        }
    }

}
