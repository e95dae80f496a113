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

/**
 * Builds and sends one GET from a RestFilter. getUri returns null until invoke has run.
 */
public class ApiRetrievalRequest implements RetrievalRestRequest, OverrideApiKey {
	private static final Logger LOG = LoggerFactory.getLogger(ApiRetrievalRequest.class);
	private final RestFilter rc;
	private final RetrievalClientConfig clientConfig;
	private String requestUri ;

	public ApiRetrievalRequest(final RestFilter rc, final RetrievalClientConfig clientConfig) {
		this.rc = rc;
		this.clientConfig = clientConfig;
	}
	
	@Override
	public HttpResponse invoke(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider) throws Exception {
		// A positive per-request timeout overrides the config value. With a config of 300000 and a
		// request value of 30000 the result is 30000; a null or 0 request value keeps 300000.
		final int readTimeOut = getReadTimeOut();
        final Request httpRequest = prepareRequest(httpClient, apiKeyProvider, readTimeOut);
        // Captured after prepareRequest, so the logged and returned URI includes every query
        // parameter.
        requestUri = httpRequest.getURI().toString();
        LOG.debug("Request :{}", requestUri);
		// A non-positive value sets no timeout on the request.
		if (readTimeOut > 0) {
			httpRequest.timeout(readTimeOut, TimeUnit.MILLISECONDS);
		}

		return send(httpRequest, readTimeOut);
	}

	private int getReadTimeOut() {
		int readTimeOut = clientConfig.getReadTimeOut();
		final Integer clientRequestTimeout = rc.getClientRequestTimeout();
		if (clientRequestTimeout != null && clientRequestTimeout > 0 ) {
			readTimeOut = clientRequestTimeout;
		}
		return readTimeOut;
	}

	private Request prepareRequest(final HttpClient httpClient, final ApiKeyProvider apiKeyProvider, final int requestTimeout) {
		final DataFormat dataFormat = (DataFormat)Conditions.nvl(rc.getDataFormat(), DataFormat.JSON);
        // Only one suffix is added, in priority order: timeseries, then batchrun, then batchruns.
        // Example: <apiUrl>/ns/ent/timeseries.
        String url = clientConfig.getApiUrl() +  "/" + rc.getNamespace() + "/" + rc.getEntityName();
        final boolean timeseries = UnboxUtils.unbox(rc.getTimeseries());
        if (timeseries) {
            url += "/timeseries";
        } else if (UnboxUtils.unbox(rc.getBatchRun())) {
            // Encoding keeps a '/' in the run id from splitting the path, because it becomes %2F.
            url += "/" + URLEncoder.encode(rc.getBatchRunId(), StandardCharsets.UTF_8) + "/batchrun";
        } else if (UnboxUtils.unbox(rc.getBatchRunsInfo())) {
            url += "/batchruns";
        }

        final Request httpRequest = httpClient.newRequest(url)
    			.method(HttpMethod.GET)
    			.agent(clientConfig.getHttpUserAgent())
    			.headers(h->h.add("accept", "application/json")
                            .add("accept-encoding", rc.isCompression() ? "gzip" : "utf"))
        		.param("format", dataFormat.toString());
        
        // A non-blank key on the filter wins over the provider. overrideApiKey writes into the
        // filter, so later invokes use it.
        final String apikey = StringUtils.isBlank(rc.apiKey()) ?  apiKeyProvider.get() : rc.apiKey();
        AuthorizationHeader.add(httpRequest, apikey);

        if(rc.getEntitiesId() != null && !rc.getEntitiesId().isEmpty()) {
        	httpRequest.param("id", StringUtils.join(ClientUtils.escapeEntityIds(rc.getEntitiesId()),','));
        }

        if (Guards.notEmpty(rc.getBatchId())) {
            httpRequest.param("batch", rc.getBatchId());
        }

        if(rc.getProjections() != null && !rc.getProjections().isEmpty()) {
        	httpRequest.param("fields", StringUtils.join(rc.getProjections(),','));
        }
        
        if(rc.getLimit() != null) {
        	httpRequest.param("limit", String.valueOf(rc.getLimit()));
        }

        if (rc.getAfter() != null) {
            httpRequest.param("after", rc.getAfter());
        }

        boolean dateField = false;
        // Range filters take precedence, and plain from/to are then ignored. Plain bounds are sent
        // as epoch milliseconds, so one second after the epoch becomes 1000.
        if(rc.getDateRangeFilters() != null && !rc.getDateRangeFilters().isEmpty())
        {
            dateField = true;
            httpRequest.param("from", DateRangeFilter.getFrom(rc.getDateRangeFilters()));
            httpRequest.param("to", DateRangeFilter.getTo(rc.getDateRangeFilters()));
        }
        else
        {
            if(rc.getFrom() != null)
            {
                httpRequest.param("from", String.valueOf(rc.getFrom().getTime()));
                dateField = true;
            }

            if(rc.getTo() != null)
            {
                httpRequest.param("to", String.valueOf(rc.getTo().getTime()));
                dateField = true;
            }
        }
        // rangeField is sent only when a date bound was sent, and never for timeseries or the
        // batch-runs listing.
        if (dateField && !timeseries && Boolean.TRUE != rc.getBatchRunsInfo()) {
            httpRequest.param("rangeField", rc.getRangeField());
        }

		if(rc.getDateTimeFormat() != null)
		{
			httpRequest.param("dateformat", rc.getDateTimeFormat().getValue());
		}

		// These boolean flags are sent only when true; false leaves the parameter out.
		if(rc.isEnvelop()) {
			httpRequest.param("envelop", String.valueOf(rc.isEnvelop()));
		}

		if(rc.isNextUrl()) {
			httpRequest.param("nextUrl", String.valueOf(rc.isNextUrl()));
		}

		if(rc.isShowStreamCursor()) {
			httpRequest.param("showStreamCursor", String.valueOf(rc.isShowStreamCursor()));
		}

		if (rc.getModulus() != null) {
			httpRequest.param("modulus", String.valueOf(rc.getModulus()));
		}
		if (rc.getPart() != null) {
			httpRequest.param("part", String.valueOf(rc.getPart()));
		}

		if (rc.descending() != null) {
			httpRequest.param("descending", String.valueOf(rc.descending()));
		}
		if (Guards.notEmpty(rc.sortBy())) {
			httpRequest.param("sortBy", StringUtils.join(rc.sortBy(), ','));
		}
		if (rc.getRequestId() != null) {
			httpRequest.headers(h->h.add("X-IHSMarkit-RequestId", rc.getRequestId()));
		}
		if (Guards.notEmpty(rc.inlineEntities())) {
			httpRequest.param("inline", StringUtils.join(rc.inlineEntities(), ','));
		}

        if(Guards.notEmpty(rc.groupBy())) {
            httpRequest.param("groupBy", rc.groupBy());
        }

        if(Guards.notEmpty(rc.groupById())) {
            httpRequest.param("groupById", rc.groupById());
        }
		
		// Each pair becomes one parameter named by the field, with its values joined by commas, so
		// (status, [A, B]) gives status=A,B. The value list must be non-null.
		final List<Pair<String, List<String>>> fieldFilters = rc.getFieldFilters();
		if (fieldFilters != null) {
			for (Pair<String, List<String>> fieldFilter : fieldFilters) {
				httpRequest.param(fieldFilter.getA(), String.join(",", fieldFilter.getB()));
			}
		}

		// the timeout is passed to the server only when it is at most five minutes
		if (requestTimeout > 0 && requestTimeout <= MIN_5) {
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
		rc.apiKey(apiKey);
	}

	/**
	 * 300000 ms, so a timeout of exactly 300000 is still sent but 300001 is not.
	 */
	private static final long MIN_5 = TimeUnit.MINUTES.toMillis(5);
}
