/*
 * Builds and runs an x6 resolve request and hands the parsed result to a handler. The fluent
 * setters record parameters through the inherited param method, except filters, which collect in a
 * list and become one parameter only when execute runs. execute fetches the whole body on the
 * calling thread and closes the response. It then queues parsing on the given executor. Parsing
 * reads an X6Envelope with a per-thread Jackson mapper, passes each domain object to the handler
 * in order and ends with one onComplete call that carries the body size and timings.
 */
package com.dalsatro.n6platform.restclient.consumer.x6;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.dalsatro.n6platform.restclient.consumer.BaseConsumerRequest;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class X6ConsumerRequest extends BaseConsumerRequest<X6ConsumerRequest> {
    /**
     * One ObjectMapper per thread, because parsing runs on parsingExecutor threads. A plain new
     * ObjectMapper fails on JSON properties that the target classes don't declare, so each mapper
     * is set to ignore them.
     */
    private static final ThreadLocal<ObjectMapper> threadLocalMapper = ThreadLocal.withInitial(
            () -> new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    /**
     * Filters kept in the order they were added; they become strings through X6Filter.toString
     * only when execute runs.
     */
    private final List<X6Filter> filters = new ArrayList<>();

    public X6ConsumerRequest(String entity, RetrievalRequestExecutor retrievalRequestExecutor, RetrievalClientConfig retrievalClientConfig, ResponseAnalyzer responseAnalyzer) {
        super("x6", entity, "resolve", retrievalRequestExecutor, retrievalClientConfig, responseAnalyzer);
    }

    public X6ConsumerRequest matchIdentifiers(List<String> matchIdentifiers) {
        param("matchIdentifiers", matchIdentifiers);
        return this;
    }

    /**
     * Apply X6 filter
     */
    public X6ConsumerRequest filter(X6Filter x6Filter) {
        filters.add(x6Filter);
        return this;
    }

    /**
     * Provide values to select
     */
    public X6ConsumerRequest values(List<String> values) {
        param("values", values);
        return this;
    }

    public void execute(X6RequestResponseHandler x6RequestResponseHandler, Executor parsingExecutor)
            throws InvalidRestRequestException, ClientRequestFailedException, IOException {
        // With no filters, no filters parameter is set at all. Otherwise each filter becomes its
        // string form: for example namespace a, entity b and batches 1 and 2 give a.b.1;2.
        if(!filters.isEmpty())
            param("filters", filters.stream().map(Object::toString).collect(Collectors.toList()));
        // Retrieval time covers both sending the request and reading the full body.
        final Stopwatch retrievalStopwatch = Stopwatch.createStarted();
        try (HttpResponse httpResponse = executeRequest()) {
            // The body is copied into memory here because the try block closes the response before
            // the queued parse runs.
            byte[] bytes = httpResponse.inputStream().readAllBytes();
            retrievalStopwatch.stop();
            // Measures how long the parse task waits in the executor, because the arguments below
            // are evaluated only when the task starts, so stop() then yields the wait.
            final Stopwatch parseQueueStopwatch = Stopwatch.createStarted();
            // parseResponse throws the checked IOException, which a Runnable cannot, so the call
            // goes through Guards.uncheckedR, and a parse failure is not reported through the
            // IOException that execute declares.
            parsingExecutor.execute(() ->
                    Guards.uncheckedR(() -> parseResponse(getUri(), bytes, retrievalStopwatch.elapsed(TimeUnit.MILLISECONDS)
                            , parseQueueStopwatch.stop().elapsed(TimeUnit.MILLISECONDS)
                            , x6RequestResponseHandler)));
        }
    }


    private void parseResponse(String uri, byte[] input, long retrieveTime, long parseQueueTime, X6RequestResponseHandler handler) throws IOException {
        Stopwatch parserStopwatch = Stopwatch.createStarted();
        X6Envelope envelope = threadLocalMapper.get().readValue(input, X6Envelope.class);
        for (X6DomainObject domainObject : envelope.getDomainObjects()) {
            handler.onDomainObject(domainObject);
        }
        // parseTime spans the whole loop, so it includes the time spent in the handler's
        // onDomainObject calls.
        long elapsedTime = parserStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        handler.onComplete(uri, input.length, retrieveTime, parseQueueTime, elapsedTime, envelope.getTimeToFirstWrite());
    }


    /**
     * Drops only the calling thread's mapper, and a later parse on that thread creates a fresh
     * one, so call it from the parsing thread being released.
     */
    public static void releaseObjectMapper() {
        threadLocalMapper.remove();
    }

}
