/*
 * Collects stream query settings through fluent setters, each of which stores one value and
 * returns this, and issues the query when first, last, next or at is called. Each of those calls
 * has the inner handler build a fresh StreamRequest from the current settings. The handler runs it
 * through the shared RetrievalRequestExecutor with the HTTP_RESPONSE out type and wraps the
 * buffered response in a CursorResult. The four read methods differ in the after value they pass
 * ("0", null or the caller's), and at also stores a cursor. Every fetch is timed and reported to
 * the ResponseAnalyzer; a failure inside the executor call yields null instead of an exception.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.CursorResult;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.StreamCursor;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Uuid;
import com.dalsatro.n6platform.util.basic.ValSafeMap;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class StreamCursorImpl implements StreamCursor {
    private Integer limit;
    private List<String> projections;
    /**
     * These are the defaults sent on every fetch unless dateTimeFormat or dataFormat is called.
     */
    private DateTimeFormat dateTimeFormat = DateTimeFormat.ISO_8601;
    private DataFormat dataFormat = DataFormat.JSON;
    private List<Pair<String, List<String>>> fieldFilters;
    private Instant from;
    private Instant to;
    private final String namespace;
    private final RetrievalRequestExecutor executor;
    private final RetrievalClientConfig clientConfig;
    private final ResponseAnalyzer responseAnalyzer;
    /**
     * Set only by cursor or at and kept until one of them changes it, so after at(5L) every later
     * first, last or next also sends cursor 5.
     */
    private Long cursor;
    private String entity;
    private String apiKey;
    private String requestId;
    private Integer modulus;
    private Integer part;
    private boolean aggregate;
    private boolean nextUrl;
    private List<String> filterOnEntities;
    private boolean includeBulkUpdateEvents;
    private boolean applyFilterOnUpdateOnly;
    private String mode;
    private String messageType;
    private Integer clientRequestTimeout;
    private boolean includeInternalEvents;

    StreamCursorImpl(String namespace, RetrievalRequestExecutor executor,
                     RetrievalClientConfig clientConfig, ResponseAnalyzer responseAnalyzer) {
        this.namespace = namespace;
        this.executor = executor;
        this.clientConfig = clientConfig;
        this.responseAnalyzer = responseAnalyzer;
    }

    @Override
    public StreamCursor filter(List<Pair<String, List<String>>> fieldFilters) {
        this.fieldFilters = fieldFilters;
        return this;
    }

    @Override
    public StreamCursor entity(String entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public StreamCursor filterOnEntities(List<String> entities) {
        this.filterOnEntities = entities;
        return this;
    }

    @Override
    @Deprecated(forRemoval = true)
    public StreamCursor cursor(Long cursor) {
        this.cursor = cursor;
        return this;
    }

    @Override
    public StreamCursor limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public StreamCursor modulus(Integer modulus) {
        this.modulus = modulus;
        return this;
    }

    @Override
    public StreamCursor part(Integer part) {
        this.part = part;
        return this;
    }

    @Override
    public StreamCursor projection(List<String> projections) {
        this.projections = projections;
        return this;
    }

    @Override
    public StreamCursor dateTimeFormat(DateTimeFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        return this;
    }

    @Override
    public StreamCursor dataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    @Override
    public StreamCursor from(Instant from) {
        this.from = from;
        return this;
    }

    @Override
    public StreamCursor to(Instant to) {
        this.to = to;
        return this;
    }

    @Override
    public StreamCursor aggregate(boolean aggregate) {
        this.aggregate = aggregate;
        return this;
    }

    @Override
    public StreamCursor nextUrl(boolean nextUrl) {
        this.nextUrl = nextUrl;
        return this;
    }

    @Override
    public StreamCursor applyFilterOnUpdateOnly(boolean applyFilterOnUpdateOnly) {
        this.applyFilterOnUpdateOnly = applyFilterOnUpdateOnly;
        return this;
    }

    @Override
    public StreamCursor includeBulkUpdateEvents(boolean includeBulkUpdateEvents) {
        this.includeBulkUpdateEvents = includeBulkUpdateEvents;
        return this;
    }

    @Override
    public StreamCursor includeInternalEvents(boolean includeInternalEvents) {
        this.includeInternalEvents = includeInternalEvents;
        return this;
    }

    @Override
    public StreamCursorImpl apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    @Override
    public StreamCursor requestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    @Override
    public StreamCursor mode(String mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public StreamCursor messageType(String messageType) {
        this.messageType = messageType;
        return this;
    }

    @Override
    public StreamCursor clientRequestTimeout(Integer clientRequestTimeout) {
        this.clientRequestTimeout = clientRequestTimeout;
        return this;
    }

    /**
     * Holds at most one fetched result between hasNext and next; each read method calls next right
     * after a true hasNext, so the slot is empty again before the following call.
     */
    private final StreamRequestHandler itr = new StreamRequestHandler();

    @Override
    public CursorResult next(String after) throws ClientRequestFailedException, InvalidRestRequestException {
        // A null return means the fetch failed and was reported to the analyzer, because a
        // successful executor call always produces a new CursorResult.
        return itr.hasNext(after) ? itr.next() : null;
    }

    @Override
    public CursorResult first() throws ClientRequestFailedException, InvalidRestRequestException {
        return itr.hasNext("0") ? itr.next() : null;
    }

    @Override
    public CursorResult last() throws ClientRequestFailedException, InvalidRestRequestException {
        return itr.hasNext(null) ? itr.next() : null;
    }

    @Override
    public CursorResult at(Long cursor) throws InvalidRestRequestException, ClientRequestFailedException {
        // The cursor is stored on the field rather than passed per call, so it also applies to all
        // later fetches.
        this.cursor = cursor;
        return itr.hasNext(null) ? itr.next() : null;
    }

    private class StreamRequestHandler {
        private CursorResult cursorResult;

        private void fetchResult(String after)
                throws ClientRequestFailedException, InvalidRestRequestException {
            // A caller-set id is reused for every fetch; otherwise each fetch gets a new UUID,
            // which is also the id passed to the analyzer.
            final String reqId =
                    (StreamCursorImpl.this.requestId != null) ? StreamCursorImpl.this.requestId : Uuid.newUUID();
            // The request is rebuilt on every fetch, so setter changes made between calls take
            // effect on the next fetch.
            StreamRequest restRequest = new StreamRequest(StreamCursorImpl.this.namespace, clientConfig)
                    .entity(StreamCursorImpl.this.entity)
                    .requestId(reqId)
                    .after(after)
                    .cursor(cursor)
                    .limit(StreamCursorImpl.this.limit)
                    .modulus(StreamCursorImpl.this.modulus)
                    .part(StreamCursorImpl.this.part)
                    .apiKey(StreamCursorImpl.this.apiKey)
                    .dataFormat(StreamCursorImpl.this.dataFormat)
                    .dateTimeFormat(StreamCursorImpl.this.dateTimeFormat)
                    .fieldFilters(StreamCursorImpl.this.fieldFilters)
                    .projections(StreamCursorImpl.this.projections)
                    .aggregate(StreamCursorImpl.this.aggregate)
                    .from(StreamCursorImpl.this.from)
                    .to(StreamCursorImpl.this.to)
                    .nextUrl(StreamCursorImpl.this.nextUrl)
                    .filterOnEntities(StreamCursorImpl.this.filterOnEntities)
                    .includeBulkUpdateEvents(StreamCursorImpl.this.includeBulkUpdateEvents)
                    .includeInternalEvents(StreamCursorImpl.this.includeInternalEvents)
                    .applyFilterOnUpdateOnly(StreamCursorImpl.this.applyFilterOnUpdateOnly)
                    .mode(StreamCursorImpl.this.mode)
                    .messageType(StreamCursorImpl.this.messageType)
                    .clientRequestTimeout(StreamCursorImpl.this.clientRequestTimeout);


            // This check runs after the request is built but outside executeWith, so the
            // IllegalArgumentException reaches the caller instead of becoming a null result. For
            // example, entity "a" plus filterOnEntities ["b"] fails before anything is sent.
            if (Guards.notEmpty(StreamCursorImpl.this.filterOnEntities) && Guards.notEmpty(StreamCursorImpl.this.entity)) {
                throw new IllegalArgumentException("filterOnEntities and entity cant be set in single request");
            }
            // Passed as a Supplier, so the map of after, limit and projections is built only if
            // analyzeAndLog asks for it.
            Supplier<Map<String, Object>> requestInfo = () -> ValSafeMap.mutable()
                    .add("after", after)
                    .add("limit", StreamCursorImpl.this.limit)
                    .add("projections", StreamCursorImpl.this.projections)
                    .map();
            this.cursorResult = executeWith(StreamCursorImpl.this.namespace, StreamCursorImpl.this.entity, reqId, requestInfo, () -> {
                try {
                    // Any throwable, including the executor's checked exceptions, is rethrown
                    // unchanged through sneakyThrow so that executeWith's catch receives the
                    // original exception.
                    return new CursorResult(StreamCursorImpl.this.executor.executeRequest(restRequest, OutType.HTTP_RESPONSE));
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            });
        }

        /**
         * A cached result is returned first, whatever after is passed; only an empty slot triggers
         * a fetch with the given after.
         */
        boolean hasNext(String after) throws ClientRequestFailedException, InvalidRestRequestException {
            if (hasResult()) {
                return true;
            } else {
                fetchResult(after);
                return hasResult();
            }
        }

        private boolean hasResult() {
            return this.cursorResult != null;
        }

        /**
         * Clearing the slot makes the next hasNext fetch again rather than return the same result
         * twice.
         */
        CursorResult next() {
            CursorResult toReturn = this.cursorResult;
            this.cursorResult = null;
            return toReturn;
        }

        /**
         * Elapsed time is measured in wall-clock milliseconds from just before compute. Both paths
         * report it: the success path with null and the failure path with the throwable. The
         * failure path then returns null instead of rethrowing.
         */
        private <T> T executeWith(String namespace, String entity, String requestId, Supplier<Map<String, Object>> requestInfo, CheckedComputable<T> compute)
                throws InvalidRestRequestException, ClientRequestFailedException {
            final long requestStartTime = System.currentTimeMillis();
            try {
                final T result = compute.compute();
                StreamCursorImpl.this.responseAnalyzer.analyzeAndLog("stream", requestId, namespace, entity, System.currentTimeMillis() - requestStartTime, -1L, requestInfo, null);
                return result;
            } catch (Throwable t) {
                StreamCursorImpl.this.responseAnalyzer.analyzeAndLog("stream", requestId, namespace, entity, System.currentTimeMillis() - requestStartTime, -1L, requestInfo, t);
                return null;
            }
        }

        // rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Generic erasure makes the cast a no-op, so the original throwable is thrown
            // unchanged; the RuntimeException return type only lets callers write throw
            // sneakyThrow(e).
            throw (T) thrown;
        }
    }
}
