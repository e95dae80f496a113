/*
 * Collects change-data-capture query options through chained setters, then on each at, last, first
 * or next call builds one CdcRequest from the current option values and sends it through the
 * shared executor. The response comes back as raw HTTP bytes and is wrapped in a CursorResult. The
 * inner handler holds at most one pending result: hasNext fetches only when nothing is pending,
 * and next hands the result over and clears it. Every fetch is timed and reported to the
 * ResponseAnalyzer under the operation label "stream". A failed fetch yields null unless the
 * analyzer itself throws.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.CdcCursor;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.CursorResult;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.Uuid;
import com.dalsatro.n6platform.util.basic.ValSafeMap;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class CdcCursorImpl implements CdcCursor {

    private Integer limit;

    private List<String> projections;

    /**
     * Sent as the dateformat parameter unless replaced; setting null removes the parameter from
     * later requests.
     */
    private DateTimeFormat dateTimeFormat = DateTimeFormat.ISO_8601;

    /**
     * Sent as the format parameter unless replaced; setting null removes it.
     */
    private DataFormat dataFormat = DataFormat.JSON;

    /**
     * Set only by at() and never cleared, so later first, last or next calls on the same instance
     * still send this cursor value.
     */
    private Long cursor;

    private String apiKey;

    /**
     * When null, each fetch generates its own UUID, so separate calls are logged under different
     * ids.
     */
    private String requestId;

    private String mode;

    private Integer modulus;

    private Integer part;

    private boolean nextUrl;

    private List<String> entities;

    private Instant from;

    private Instant to;

    private final String namespace;

    private final CdcType cdcType;

    private final RetrievalRequestExecutor executor;

    private final RetrievalClientConfig clientConfig;

    private final ResponseAnalyzer responseAnalyzer;

    private boolean showMessage;

    /**
     * Package-private; N6RetrievalRestClientImpl.cdc creates one per call, passing in its own
     * executor, config and analyzer.
     */
    CdcCursorImpl(String namespace, CdcType cdcType, RetrievalRequestExecutor executor, RetrievalClientConfig clientConfig, ResponseAnalyzer responseAnalyzer) {
        this.namespace = namespace;
        this.cdcType = cdcType;
        this.executor = executor;
        this.clientConfig = clientConfig;
        this.responseAnalyzer = responseAnalyzer;
    }

    @Override
    public CdcCursor entities(List<String> entities) {
        this.entities = entities;
        return this;
    }

    @Override
    public CdcCursor limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public CdcCursor modulus(Integer modulus) {
        this.modulus = modulus;
        return this;
    }

    @Override
    public CdcCursor part(Integer part) {
        this.part = part;
        return this;
    }

    @Override
    public CdcCursor projection(List<String> fields) {
        this.projections = fields;
        return this;
    }

    @Override
    public CdcCursor dateTimeFormat(DateTimeFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        return this;
    }

    @Override
    public CdcCursor dataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    @Override
    public CdcCursor from(Instant from) {
        this.from = from;
        return this;
    }

    @Override
    public CdcCursor to(Instant to) {
        this.to = to;
        return this;
    }

    @Override
    public CdcCursor nextUrl(boolean nextUrl) {
        this.nextUrl = nextUrl;
        return this;
    }

    @Override
    public CdcCursor apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    @Override
    public CdcCursor requestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    @Override
    public CdcCursor mode(String mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public CdcCursor showMessage(boolean showMessage) {
        this.showMessage = showMessage;
        return this;
    }

    @Override
    public CursorResult at(Long cursor) throws InvalidRestRequestException, ClientRequestFailedException {
        // Stored on the instance rather than passed along, so the value outlives this call.
        this.cursor = cursor;
        // A null after means no after parameter is sent, so only the cursor and the other options
        // select the position.
        return handler.hasNext(null) ? handler.next() : null;
    }

    @Override
    public CursorResult last() throws ClientRequestFailedException, InvalidRestRequestException {
        // Same request as at() but without setting a cursor; a cursor stored by an earlier at() is
        // still sent.
        return handler.hasNext(null) ? handler.next() : null;
    }

    @Override
    public CursorResult first() throws ClientRequestFailedException, InvalidRestRequestException {
        // Sends after=0, which asks for changes from the very start of the feed.
        return handler.hasNext("0") ? handler.next() : null;
    }


    @Override
    public CursorResult next(String after) throws ClientRequestFailedException, InvalidRestRequestException {
        // Passes the caller's position unchanged; null behaves like last().
        return handler.hasNext(after) ? handler.next() : null;
    }

    /**
     * One handler per cursor instance, so every call on this instance shares its pending result.
     */
    private final CdcRequestHandler handler = new CdcRequestHandler();

    private class CdcRequestHandler{

        /**
         * Null means nothing is pending, either because no fetch was made, the last one was handed
         * out, or the last fetch failed.
         */
        private CursorResult cursorResult;

        private void fetchResult(String after) throws ClientRequestFailedException, InvalidRestRequestException {
            String reqId = requestId != null ? requestId : Uuid.newUUID();
            // Reads every option at call time, so setters called between two fetches affect only
            // the later request.
            CdcRequest restRequest =
                    new CdcRequest(namespace, cdcType, clientConfig)
                            .entities(entities)
                            .requestId(reqId)
                            .after(after)
                            .cursor(cursor)
                            .limit(limit)
                            .modulus(modulus)
                            .part(part)
                            .apiKey(apiKey)
                            .dataFormat(dataFormat)
                            .dateTimeFormat(dateTimeFormat)
                            .projections(projections)
                            .showMessage(showMessage)
                            .from(from)
                            .to(to)
                            .mode(mode)
                            .nextUrl(nextUrl);
            // Wrapped in a Supplier so the map is built only when the analyzer calls get; it
            // records only a few of the options.
            Supplier<Map<String, Object>> requestInfo = () -> ValSafeMap.mutable()
                            .add("after", after)
                            .add("limit", limit)
                            .add("projections", projections)
                            .add("entity", entities)
                            .map();
            // Entity is passed as null because the request can cover several entities; a failed
            // execution leaves cursorResult null.
            this.cursorResult = executeWith(
                    namespace,
                    null,
                    reqId,
                    requestInfo,
                    () -> new CursorResult(executor.executeRequest(restRequest, OutType.HTTP_RESPONSE))
            );
        }
        /**
         * If a result is already pending it returns true without fetching, and the new after value
         * is ignored; each public method calls next right away, so normally nothing is left
         * pending.
         */
        boolean hasNext(String after) throws ClientRequestFailedException, InvalidRestRequestException {
            if (hasResult()) {
                return true;
            }
            fetchResult(after);
            return hasResult();
        }

        private boolean hasResult() {
            return cursorResult != null;
        }

        /**
         * Clearing the field forces the next hasNext to fetch again rather than return the same
         * response twice.
         */
        CursorResult next() {
            CursorResult toReturn = cursorResult;
            cursorResult = null;
            return toReturn;
        }

        /**
         * Catches Throwable, including Errors, and hands it to the analyzer; the elapsed time is
         * measured around compute only, e.g. a 120 ms request reports 120.
         */
        private <T> T executeWith(String namespace, String entity, String requestId, Supplier<Map<String, Object>> requestInfo, CheckedComputable<T> compute) throws InvalidRestRequestException, ClientRequestFailedException {
            long requestStartTime = System.currentTimeMillis();
            try {
                T result = compute.compute();
                responseAnalyzer.analyzeAndLog("stream", requestId, namespace, entity, (System.currentTimeMillis() - requestStartTime), -1, requestInfo, null);
                return result;
            }
            catch (Throwable t) {
                responseAnalyzer.analyzeAndLog("stream", requestId, namespace, entity, (System.currentTimeMillis() - requestStartTime), -1, requestInfo, t);
                return null;
            }
        }
    }
}
