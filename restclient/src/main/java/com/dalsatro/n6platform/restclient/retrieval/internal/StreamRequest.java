/*
 * Builds and sends a GET request to a namespace's stream endpoint, optionally scoped to one
 * entity. The fluent setters only record options in fields. invoke calls prepareRequest, which
 * turns each set option into a query parameter or header. It then records the resulting URI for
 * getUri, applies the effective timeout to the Jetty request and passes it to send. The timeout
 * and the API key are resolved when invoke runs, so setters called before that call take effect.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.OverrideApiKey;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamRequest implements RetrievalRestRequest, OverrideApiKey {

    private static final Logger LOG = LoggerFactory.getLogger(StreamRequest.class);
    /**
     * Five minutes in milliseconds (300000). An effective timeout above this is still applied to
     * the Jetty request, but it is not sent to the server as the requestTimeout parameter.
     */
    private static final long MIN_5 = TimeUnit.MINUTES.toMillis(5);

    /**
     * Null until invoke runs; getUri then returns the URI built by the latest invoke.
     */
    private String requestUri;
    private String after;
    private Long cursor;
    private Integer limit;

    private List<String> projections;
    private DateTimeFormat dateTimeFormat;
    private DataFormat dataFormat;
    private List<Pair<String, List<String>>> fieldFilters;
    private final String namespace;
    private final RetrievalClientConfig clientConfig;
    private String entity;
    private String mode;
    private String messageType;
    private String requestId;
    private Integer modulus;
    private Integer part;
    private String apiKey;
    /**
     * Boolean options start false and are sent as "true" only when set, so an explicit false is
     * never sent.
     */
    private boolean aggregate;
    private boolean nextUrl;
    private Instant from;
    private Instant to;
    /**
     * Per-request timeout in milliseconds; null, zero or a negative value falls back to the
     * configured read timeout.
     */
    private Integer clientRequestTimeout;
    private List<String> filterOnEntities;
    private boolean includeBulkUpdateEvents;
    private boolean applyFilterOnUpdateOnly;
    private boolean includeInternalEvents;

    /**
     * The namespace and config are fixed here, but the config is read only when the request is
     * prepared, for the URL, user agent and timeout.
     */
    public StreamRequest(final String namespace, final RetrievalClientConfig clientConfig) {
        this.namespace = namespace;
        this.clientConfig = clientConfig;
    }

    /**
     * Each setter stores its argument and returns this for chaining; a reference option left null
     * is simply omitted from the query.
     */
    public StreamRequest requestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public StreamRequest entity(final String entity) {
        this.entity = entity;
        return this;
    }

    public StreamRequest filterOnEntities(final List<String> filterOnEntities) {
        this.filterOnEntities = filterOnEntities;
        return this;
    }

    public StreamRequest includeBulkUpdateEvents(final boolean includeBulkUpdateEvents) {
        this.includeBulkUpdateEvents = includeBulkUpdateEvents;
        return this;
    }

    public StreamRequest includeInternalEvents(final boolean includeInternalEvents) {
        this.includeInternalEvents = includeInternalEvents;
        return this;
    }

    public StreamRequest applyFilterOnUpdateOnly(final boolean applyFilterOnUpdateOnly) {
        this.applyFilterOnUpdateOnly = applyFilterOnUpdateOnly;
        return this;
    }

    public StreamRequest after(final String after) {
        this.after = after;
        return this;
    }

    public StreamRequest mode(final String mode) {
        this.mode = mode;
        return this;
    }

    public StreamRequest messageType(final String messageType) {
        this.messageType = messageType;
        return this;
    }

    public StreamRequest cursor(final Long cursor) {
        this.cursor = cursor;
        return this;
    }

    public StreamRequest limit(final Integer limit) {
        this.limit = limit;
        return this;
    }

    public StreamRequest modulus(final Integer modulus) {
        this.modulus = modulus;
        return this;
    }

    public StreamRequest part(final Integer part) {
        this.part = part;
        return this;
    }

    public StreamRequest projections(final List<String> projections) {
        this.projections = projections;
        return this;
    }

    public StreamRequest dateTimeFormat(final DateTimeFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        return this;
    }

    public StreamRequest dataFormat(final DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    public StreamRequest fieldFilters(final List<Pair<String, List<String>>> fieldFilters) {
        this.fieldFilters = fieldFilters;
        return this;
    }

    /**
     * A non-blank key set here takes precedence over the ApiKeyProvider passed to invoke.
     */
    public StreamRequest apiKey(final String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public StreamRequest aggregate(boolean aggregate) {
        this.aggregate = aggregate;
        return this;
    }

    public StreamRequest nextUrl(final boolean nextUrl) {
        this.nextUrl = nextUrl;
        return this;
    }

    public StreamRequest from(final Instant from) {
        this.from = from;
        return this;
    }

    public StreamRequest to(final Instant to) {
        this.to = to;
        return this;
    }

    public StreamRequest clientRequestTimeout(final Integer clientRequestTimeout) {
        this.clientRequestTimeout = clientRequestTimeout;
        return this;
    }

    /**
     * Writes the same field as apiKey(String), so whichever of the two calls runs last wins.
     */
    @Override
    public void overrideApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Example: with a configured read timeout of 30000 and clientRequestTimeout 0 the result is
     * 30000; with clientRequestTimeout 600000 it is 600000.
     */
    private int getRequestTimeout() {
        int readTimeOut = clientConfig.getReadTimeOut();
        if ((clientRequestTimeout != null) && clientRequestTimeout > 0) {
            readTimeOut = clientRequestTimeout;
        }
        return readTimeOut;
    }

    @Override
    public HttpResponse invoke(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider) throws Exception {
        Request httpRequest = prepareRequest(httpClient, apiKeyProvider);
        // Captured before sending, so getUri can report the URI even when send throws.
        requestUri = httpRequest.getURI().toString();
        final int requestTimeout = getRequestTimeout();
        LOG.debug("Request :{}", requestUri);
        // A non-positive timeout can only come from a non-positive configured read timeout; in
        // that case the Jetty request keeps its own timeout setting.
        if (requestTimeout > 0) {
            httpRequest.timeout(requestTimeout, TimeUnit.MILLISECONDS);
        }
        return send(httpRequest, requestTimeout);
    }

    private Request prepareRequest(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider) {
        // A blank entity targets <apiUrl>/<namespace>/stream; entity "orders" in namespace "ns"
        // gives <apiUrl>/ns/orders/stream.
        final String url = StringUtils.isBlank(entity) ? (clientConfig.getApiUrl() + "/" + namespace + "/stream") : (clientConfig.getApiUrl() + "/" + namespace + "/" + entity + "/stream");
        // A null or blank apiKey falls back to the provider, so the provider is consulted on each
        // invoke that lacks an explicit key.
        final String apikey = StringUtils.isBlank(apiKey) ? apiKeyProvider.get() : apiKey;
        final Request httpRequest = httpClient.newRequest(url).
            method(HttpMethod.GET).headers(httpFields -> httpFields.add("accept", "application/json")
            .add("accept-encoding", "gzip")).agent(clientConfig.getHttpUserAgent());
        AuthorizationHeader.add(httpRequest, apikey);

        if (dataFormat != null) {
            httpRequest.param("format", dataFormat.toString());
        }
        if (dateTimeFormat != null) {
            httpRequest.param("dateformat", dateTimeFormat.getValue());
        }

        // A non-null but empty list still adds the parameter, with whatever StringUtils.join
        // returns for it.
        if (projections != null) {
            httpRequest.param("fields", StringUtils.join(projections, ','));
        }

        if (limit != null) {
            httpRequest.param("limit", String.valueOf(limit));
        }
        if (after != null) {
            httpRequest.param("after", after);
        }
        if (cursor != null) {
            httpRequest.param("cursor", String.valueOf(cursor));
        }
        if (modulus != null) {
            httpRequest.param("modulus", String.valueOf(modulus));
        }
        if (part != null) {
            httpRequest.param("part", String.valueOf(part));
        }
        if (aggregate) {
            httpRequest.param("aggregate", "true");
        }
        if (nextUrl) {
            httpRequest.param("nextUrl", "true");
        }
        // Instants are sent as epoch milliseconds; for example, an Instant one second after the
        // epoch becomes "1000".
        if (from != null) {
            httpRequest.param("from", String.valueOf(from.toEpochMilli()));
        }
        if (to != null) {
            httpRequest.param("to", String.valueOf(to.toEpochMilli()));
        }
        if (applyFilterOnUpdateOnly) {
            httpRequest.param("applyFilterOnUpdateOnly", "true");
        }
        if (includeBulkUpdateEvents) {
            httpRequest.param("includeBulkUpdateEvents", "true");
        }
        if (includeInternalEvents) {
            httpRequest.param("includeInternalEvents", "true");
        }

        // Separate from the path entity: this list goes into the entity query parameter,
        // comma-joined, and is skipped when Guards.notEmpty rejects it.
        if (Guards.notEmpty(filterOnEntities)) {
            httpRequest.param("entity", StringUtils.join(filterOnEntities, ','));
        }
        if (mode != null) {
            httpRequest.param("mode", mode);
        }
        if (messageType != null) {
            httpRequest.param("messageType", messageType);
        }
        // Each pair becomes one query parameter named by its first element, with its value list
        // joined by commas; for example, ("status", ["A","B"]) yields status=A,B.
        if (fieldFilters != null) {
            for (Pair<String, List<String>> fieldFilter : fieldFilters) {
                httpRequest.param(fieldFilter.getA(), String.join(",", fieldFilter.getB()));
            }
        }

        // Tells the server the same timeout the client enforces, but only up to MIN_5: 30000 is
        // sent, while 600000 is omitted.
        final int requestTimeout = getRequestTimeout();
        if (requestTimeout > 0 && requestTimeout <= MIN_5) {
            httpRequest.param("requestTimeout", String.valueOf(requestTimeout));
        }
        // The request id is sent as a header rather than as a query parameter.
        if (requestId != null) {
            httpRequest.headers(headers -> headers.add("X-IHSMarkit-RequestId", requestId));
        }

        return httpRequest;
    }

    @Override
    public String getUri() {
        return requestUri;
    }
}
