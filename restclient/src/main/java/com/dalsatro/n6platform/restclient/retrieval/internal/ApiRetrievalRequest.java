/*
 * Turns a RestFilter and the client configuration into a single Jetty GET request and sends it.
 * invoke picks the read timeout, builds the request in prepareRequest, records the request URI so
 * that getUri can return it, sets the timeout on the request and passes it to send. The filter is
 * shared state: overrideApiKey writes a key into it, and prepareRequest uses that key instead of
 * asking the ApiKeyProvider. getUri returns null until invoke has run.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.OverrideApiKey;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.DateRangeFilter;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RestFilter;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.basic.UnboxUtils;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRetrievalRequest implements RetrievalRestRequest, OverrideApiKey {
	private static final Logger LOG = LoggerFactory.getLogger(ApiRetrievalRequest.class);
	private final RestFilter restFilter;
	private final RetrievalClientConfig clientConfig;
	/**
	 * Set by invoke before the request is sent, so it holds the URI even when sending fails.
	 */
	private String requestUri ;

	public ApiRetrievalRequest(final RestFilter restFilter, final RetrievalClientConfig clientConfig) {
		this.restFilter = restFilter;
		this.clientConfig = clientConfig;
	}
	
	@Override
	public HttpResponse invoke(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider) throws Exception {
		final int readTimeOut = getReadTimeOut();
        final Request httpRequest = prepareRequest(httpClient, apiKeyProvider, readTimeOut);
        requestUri = httpRequest.getURI().toString();
        LOG.debug("Request :{}", requestUri);
		// A timeout of zero or less leaves the Jetty request without a timeout.
		if (readTimeOut > 0) {
			httpRequest.timeout(readTimeOut, TimeUnit.MILLISECONDS);
		}

		return send(httpRequest, readTimeOut);
	}

	/**
	 * A positive per-request timeout replaces the config value: with a config of 300000 and a
	 * filter value of 20000, the result is 20000. With a filter value of null or 0, the result
	 * stays 300000.
	 */
	private int getReadTimeOut() {
		int readTimeOut = clientConfig.getReadTimeOut();
		final Integer clientRequestTimeout = restFilter.getClientRequestTimeout();
		if (clientRequestTimeout != null && clientRequestTimeout > 0 ) {
			readTimeOut = clientRequestTimeout;
		}
		return readTimeOut;
	}

	private Request prepareRequest(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider, final int requestTimeout) {
		// Falls back to JSON when the filter sets no format; the format is always sent as the
		// "format" parameter.
		final DataFormat dataFormat = Conditions.nvl(restFilter.getDataFormat(), DataFormat.JSON);
        String url = clientConfig.getApiUrl() +  "/" + restFilter.getNamespace() + "/" + restFilter.getEntityName();
        final boolean timeseries = UnboxUtils.unbox(restFilter.getTimeseries());
        // At most one suffix is added, checked in this order: timeseries, then a single batch run
        // (its id URL-encoded in UTF-8), then the batch-runs listing.
        if (timeseries) {
            url += "/timeseries";
        } else if (UnboxUtils.unbox(restFilter.getBatchRun())) {
            url += "/" + URLEncoder.encode(restFilter.getBatchRunId(), StandardCharsets.UTF_8) + "/batchrun";
        } else if (UnboxUtils.unbox(restFilter.getBatchRunsInfo())) {
            url += "/batchruns";
        }

        // The accept-encoding header is "gzip" when the filter asks for compression and "utf"
        // otherwise.
        final Request httpRequest = httpClient.newRequest(url)
    			.method(HttpMethod.GET)
    			.agent(clientConfig.getHttpUserAgent())
    			.headers(h->h.add("accept", "application/json")
                            .add("accept-encoding", restFilter.isCompression() ? "gzip" : "utf"))
        		.param("format", dataFormat.toString());
        
        // A non-blank key set on the filter, for example through overrideApiKey, wins over the
        // provider; the provider is only called when the filter's key is blank.
        final String apikey = StringUtils.isBlank(restFilter.apiKey()) ?  apiKeyProvider.get() : restFilter.apiKey();
        AuthorizationHeader.add(httpRequest, apikey);

        if(restFilter.getEntitiesId() != null && !restFilter.getEntitiesId().isEmpty()) {
        	// Entity ids are escaped by ClientUtils first, then joined with commas into a single
        	// "id" parameter.
        	httpRequest.param("id", StringUtils.join(ClientUtils.escapeEntityIds(restFilter.getEntitiesId()),','));
        }

        if (Guards.notEmpty(restFilter.getBatchId())) {
            httpRequest.param("batch", restFilter.getBatchId());
        }

        if(restFilter.getProjections() != null && !restFilter.getProjections().isEmpty()) {
        	httpRequest.param("fields", StringUtils.join(restFilter.getProjections(),','));
        }
        
        if(restFilter.getLimit() != null) {
        	httpRequest.param("limit", String.valueOf(restFilter.getLimit()));
        }

        if (restFilter.getAfter() != null) {
            httpRequest.param("after", restFilter.getAfter());
        }

        boolean dateField = false;
        // A non-empty list of date range filters takes precedence, and the single from and to
        // values are then ignored. Otherwise from and to are sent as their getTime() values.
        if(restFilter.getDateRangeFilters() != null && !restFilter.getDateRangeFilters().isEmpty())
        {
            dateField = true;
            httpRequest.param("from", DateRangeFilter.getFrom(restFilter.getDateRangeFilters()));
            httpRequest.param("to", DateRangeFilter.getTo(restFilter.getDateRangeFilters()));
        }
        else
        {
            if(restFilter.getFrom() != null)
            {
                httpRequest.param("from", String.valueOf(restFilter.getFrom().getTime()));
                dateField = true;
            }

            if(restFilter.getTo() != null)
            {
                httpRequest.param("to", String.valueOf(restFilter.getTo().getTime()));
                dateField = true;
            }
        }
        // rangeField goes out only when a from or to was added, the request is not a timeseries,
        // and batchRunsInfo is not TRUE.
        if (dateField && !timeseries && Boolean.TRUE != restFilter.getBatchRunsInfo()) {
            httpRequest.param("rangeField", restFilter.getRangeField());
        }

		if(restFilter.getDateTimeFormat() != null)
		{
			httpRequest.param("dateformat", restFilter.getDateTimeFormat().getValue());
		}

		// Each of these flags is sent only when true, so its parameter value is always "true".
		if(restFilter.isEnvelop()) {
			httpRequest.param("envelop", String.valueOf(restFilter.isEnvelop()));
		}

		if(restFilter.isNextUrl()) {
			httpRequest.param("nextUrl", String.valueOf(restFilter.isNextUrl()));
		}

		if(restFilter.isShowStreamCursor()) {
			httpRequest.param("showStreamCursor", String.valueOf(restFilter.isShowStreamCursor()));
		}

		if (restFilter.getModulus() != null) {
			httpRequest.param("modulus", String.valueOf(restFilter.getModulus()));
		}
		if (restFilter.getPart() != null) {
			httpRequest.param("part", String.valueOf(restFilter.getPart()));
		}

		// Unlike the flags above, descending is sent whenever it is non-null, so an explicit false
		// reaches the server.
		if (restFilter.descending() != null) {
			httpRequest.param("descending", String.valueOf(restFilter.descending()));
		}
		if (Guards.notEmpty(restFilter.sortBy())) {
			httpRequest.param("sortBy", StringUtils.join(restFilter.sortBy(), ','));
		}
		if (restFilter.getRequestId() != null) {
			// The request id travels as a header, not as a query parameter.
			httpRequest.headers(h->h.add("X-IHSMarkit-RequestId", restFilter.getRequestId()));
		}
		if (Guards.notEmpty(restFilter.inlineEntities())) {
			httpRequest.param("inline", StringUtils.join(restFilter.inlineEntities(), ','));
		}

        if(Guards.notEmpty(restFilter.groupBy())) {
            httpRequest.param("groupBy", restFilter.groupBy());
        }

        if(Guards.notEmpty(restFilter.groupById())) {
            httpRequest.param("groupById", restFilter.groupById());
        }
		
		// Each pair becomes one parameter named by its first element, with its values joined by
		// commas; for example ("region", ["EU","US"]) gives region=EU,US.
		final List<Pair<String, List<String>>> fieldFilters = restFilter.getFieldFilters();
		if (fieldFilters != null) {
			for (Pair<String, List<String>> fieldFilter : fieldFilters) {
				httpRequest.param(fieldFilter.getA(), String.join(",", fieldFilter.getB()));
			}
		}

		// the timeout is passed to the server only when it is at most five minutes
		if (requestTimeout > 0 && requestTimeout <= MIN_5) {
			// The default read timeout of 300000 equals MIN_5, so it is sent; a per-request
			// timeout of 600000 is only applied on the client side.
			httpRequest.param("requestTimeout", String.valueOf(requestTimeout));
		}

        return httpRequest;
	}

	@Override
	public String getUri() {
		return requestUri;
	}

	@Override
	public void overrideApiKey(final String apiKey) {
		// Changes the filter this request shares, so every later invoke on this request uses the
		// new key.
		restFilter.apiKey(apiKey);
	}

	/**
	 * 300000 ms, the upper bound for forwarding requestTimeout to the server.
	 */
	private static final long MIN_5 = TimeUnit.MINUTES.toMillis(5);
}
