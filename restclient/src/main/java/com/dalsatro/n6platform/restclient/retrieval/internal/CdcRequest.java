/*
 * Describes one GET call to the change-data-capture endpoint of a namespace, filled in through
 * chained setters. invoke builds the Jetty request, stores its URI for getUri, applies the read
 * timeout and passes the request to send. Each optional setting becomes a query parameter only
 * when it is set, except cdcType, which is always sent, and the request id, which becomes a
 * header. The API key falls back to the provider when the stored key is blank.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.OverrideApiKey;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdcRequest  implements RetrievalRestRequest, OverrideApiKey {

    private static final Logger LOG = LoggerFactory.getLogger(CdcRequest.class);
    /**
     * 300000 ms; timeouts above this are still applied to the local request but are not sent to
     * the server.
     */
    private static final long MIN_5 = TimeUnit.MINUTES.toMillis(5);
    /**
     * Null until invoke has run.
     */
    private String requestUri;
    private String after;
    private Long cursor;
    private Integer limit;
    private List<String> projections;
    private DateTimeFormat dateTimeFormat;
    private  DataFormat dataFormat;
    private final String namespace;
    private final CdcType cdcType;
    private final RetrievalClientConfig clientConfig;
    private String requestId;
    private Integer modulus;
    private Integer part;
    private String mode;
    private String apiKey;
    private boolean nextUrl;
    private Instant from;
    private Instant to;
    /**
     * Overrides the configured read timeout only when positive.
     */
    private Integer clientRequestTimeout;
    private List<String > entities;
    private boolean showMessage;

    public CdcRequest(String namespace, CdcType cdcType, RetrievalClientConfig clientConfig) {
        this.namespace = namespace;
        this.cdcType = cdcType;
        this.clientConfig = clientConfig;
    }


    public CdcRequest requestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public CdcRequest entities(List<String> entities) {
        this.entities = entities;
        return this;
    }

    public CdcRequest after(String after) {
        this.after = after;
        return this;
    }

    public CdcRequest cursor(Long cursor) {
        this.cursor = cursor;
        return this;
    }

    public CdcRequest limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public CdcRequest modulus(Integer modulus) {
        this.modulus = modulus;
        return this;
    }

    public CdcRequest part(Integer part) {
        this.part = part;
        return this;
    }

    public CdcRequest projections(List<String> projections) {
        this.projections = projections;
        return this;
    }

    public CdcRequest dateTimeFormat(DateTimeFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        return this;
    }

    public CdcRequest dataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        return this;
    }

    public CdcRequest apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public CdcRequest nextUrl(boolean nextUrl) {
        this.nextUrl = nextUrl;
        return this;
    }

    public CdcRequest from(Instant from) {
        this.from = from;
        return this;
    }

    public CdcRequest to(Instant to) {
        this.to = to;
        return this;
    }

    public CdcRequest showMessage(boolean showMessage) {
        this.showMessage = showMessage;
        return this;
    }

    public CdcRequest mode(String mode) {
        this.mode = mode;
        return this;
    }

    public CdcRequest clientRequestTimeout(Integer clientRequestTimeout) {
        this.clientRequestTimeout = clientRequestTimeout;
        return this;
    }

    /**
     * Replaces the key through the OverrideApiKey interface; same effect as apiKey().
     */
    @Override
    public void overrideApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Example: config read timeout 30000 with clientRequestTimeout null or 0 gives 30000, while
     * clientRequestTimeout 60000 gives 60000.
     */
    private int getRequestTimeout() {
        int readTimeOut = clientConfig.getReadTimeOut();
        if (this.clientRequestTimeout != null && this.clientRequestTimeout > 0) {
            readTimeOut = this.clientRequestTimeout;
        }
        return readTimeOut;
    }

    @Override
    public HttpResponse invoke(HttpClient httpClient, ApiKeyProvider apiKeyProvider) throws Exception {
        Request httpRequest = prepareRequest(httpClient, apiKeyProvider);
        // Captured before sending, so getUri reports the URI even if send throws.
        this.requestUri = httpRequest.getURI().toString();
        int requestTimeout = getRequestTimeout();
        LOG.debug("Cdc Request :{}", requestUri);
        // Zero or negative means the Jetty request gets no total timeout of its own.
        if (requestTimeout > 0) {
            httpRequest.timeout(requestTimeout, TimeUnit.MILLISECONDS);
        }
        return send(httpRequest, requestTimeout);
    }

    private Request prepareRequest(HttpClient httpClient, ApiKeyProvider apiKeyProvider) {
        // For namespace orders this gives the API URL followed by /orders/cdc.
        String url = clientConfig.getApiUrl() + "/" +  namespace + "/cdc";
        Request httpRequest = httpClient.newRequest(url)
                .method(HttpMethod.GET)
                .headers(httpFields -> httpFields.add("accept", "application/json")
                        .add("accept-encoding", "gzip"))
                .agent(clientConfig.getHttpUserAgent());

        // A null, empty or blank stored key uses the provider's key instead.
        final String apikey = (StringUtils.isBlank(apiKey) ? apiKeyProvider.get() : apiKey);
        AuthorizationHeader.add(httpRequest, apikey);

        httpRequest.param("cdcType", cdcType.name());
        // Null or empty lists add no entity parameter; a list of a and b becomes a,b.
        if (Guards.notEmpty(entities)) {
            httpRequest.param("entity", StringUtils.join(entities, ','));
        }
        int requestTimeout = getRequestTimeout();
        // Example: 60000 is sent as requestTimeout=60000, while 600000 is applied locally only.
        if (requestTimeout > 0 && requestTimeout <= MIN_5) {
            httpRequest.param("requestTimeout", String.valueOf(requestTimeout));
        }
        if (dataFormat != null) {
            httpRequest.param("format", dataFormat.toString());
        }
        if (limit != null) {
            httpRequest.param("limit", String.valueOf(limit));
        }
        if (dateTimeFormat != null) {
            httpRequest.param("dateformat", dateTimeFormat.getValue());
        }
        // Only null is checked here, unlike entities, so an empty list still adds a fields
        // parameter.
        if (projections != null) {
            httpRequest.param("fields", StringUtils.join(projections, ','));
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

        if (mode != null) {
            httpRequest.param("mode", mode);
        }
        // Instants are sent as epoch milliseconds, e.g. 1970-01-01T00:00:01Z becomes 1000.
        if (from != null) {
            httpRequest.param("from", String.valueOf(from.toEpochMilli()));
        }
        if (to != null) {
            httpRequest.param("to", String.valueOf(to.toEpochMilli()));
        }
        // The boolean flags are sent only when true; false leaves the parameter out entirely.
        if (nextUrl) {
            httpRequest.param("nextUrl", "true");
        }

        if (showMessage) {
            httpRequest.param("showMessage", "true");
        }

        // The request id travels as a header, not as a query parameter.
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
