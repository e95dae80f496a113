/*
 * Builds one GET request to the retrieval API and runs it with logging. The constructor fixes the
 * URL, the user agent and the accept headers. Fluent setters then add query parameters or headers
 * to the single shared Jetty request and return this cast to T, so calls on a subclass chain. A
 * subclass calls executeRequest, which fills in the executor's api key if none was set, passes the
 * request to the executor and logs the outcome either way. invoke picks the timeout and hands the
 * request to send. requestSize tracks an estimated URL length for hasCapacity.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.OutType;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRestRequest;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class BaseConsumerRequest<T> implements RetrievalRestRequest {

    private final Request request;
    private final RetrievalRequestExecutor executor;
    private final RetrievalClientConfig clientConfig;
    private final ResponseAnalyzer responseAnalyzer;
    /**
     * Per-request timeout in milliseconds. A value of 0 or less makes invoke use the client
     * config's read timeout.
     */
    private int readTimeout;
    /**
     * Estimated URL length in characters. It starts at the base URL length and grows by name,
     * value and one separator for each parameter added through the single-value param.
     */
    private int requestSize;
    private String requestId;
    /**
     * Kept so executeRequest can tell whether a key was already set and, if not, supply the
     * executor's key.
     */
    private String apiKey;
    /**
     * Keeps invoke from adding the requestTimeout parameter more than once when the same request
     * is invoked again.
     */
    private boolean timeoutParamSet;
    protected final String namespace;
    protected final String entity;
    protected final String service;

    public BaseConsumerRequest(
            String namespace,
            String entity,
            String service,
            RetrievalRequestExecutor executor,
            RetrievalClientConfig clientConfig,
            ResponseAnalyzer responseAnalyzer) {

        this.namespace = namespace;
        this.entity = entity;
        this.service = service;
        this.executor = executor;
        this.clientConfig = clientConfig;
        this.responseAnalyzer = responseAnalyzer;

        // The entity part is optional: namespace ns, no entity and service cdc give base/ns/cdc,
        // while entity e gives base/ns/e/cdc.
        String url = clientConfig.getApiUrl() + "/" + namespace + "/" +
                (entity == null ? "" : entity + "/") + service;
        requestSize = url.length();
        request = executor
                .getHttpClient()
                .newRequest(url)
                .method(HttpMethod.GET)
                .agent(clientConfig.getHttpUserAgent())
                .headers(h -> h
                        .add("accept", "application/json")
                        .add("accept-encoding", "gzip")
                );
    }

    /**
     * Null values are skipped, so setters can pass unset arguments straight through. For example,
     * field limit with value 50 adds 5 + 2 + 1 = 8 to requestSize.
     */
    protected void param(String field, Object value) {
        if (value != null) {
            String strVal = String.valueOf(value);
            request.param(field, strVal);
            this.requestSize += field.length() + strVal.length() + 1;
        }
    }

    /**
     * Joins the list with commas into one parameter; a null list adds nothing.
     */
    protected void param(String field, List<String> value) {
        if (value != null) {
            request.param(field, StringUtils.join(value, ','));
        }
    }

    /**
     * Only stored here; it takes effect when invoke runs.
     */
    public T readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return subClass();
    }

    /**
     * @param fields a list of fields to retrieve
     * @return this
     */
    public T fields(List<String> fields) {
        param("fields", fields);
        return subClass();
    }

    /**
     * Sent as parameter dateformat with the enum's lower-cased value; null leaves the request
     * unchanged.
     */
    public T dateTimeFormat(DateTimeFormat dateTimeFormat) {
        if (dateTimeFormat != null) {
            param("dateformat", dateTimeFormat.getValue());
        }
        return subClass();
    }

    /**
     * Apply filter clause to the request
     *
     * @param filter the field name to filter on
     * @param value  the filter value
     * @return this
     */
    public T filter(String filter, String value) {
        param(filter, value);
        return subClass();
    }

    /**
     * The joined string goes through the single-value overload, so it counts toward requestSize.
     */
    public T filterList(String filter, List<String> values) {
        param(filter, StringUtils.join(values, ','));
        return subClass();
    }

    /**
     * @param requestId client request id
     * @return this
     */
    public T requestId(String requestId) {
        // A null id leaves both the stored id and the header untouched. The stored id is passed on
        // to the response logging.
        if (requestId != null) {
            this.requestId = requestId;
            request.headers(d -> d.add("X-IHSMarkit-RequestId", requestId));
        }

        return subClass();
    }

    /**
     * @param limit the page size
     * @return this
     */
    public T limit(Integer limit) {
        param("limit", limit);
        return subClass();
    }

    /**
     * Sets the api-key sent in the authorization header.
     *
     * @param apiKey api-key value
     * @return this
     */
    public T apiKey(String apiKey) {
        // The key is stored even when blank, but a blank key adds no header.
        this.apiKey = apiKey;
        AuthorizationHeader.add(this.request, apiKey);
        return subClass();
    }

    /**
     * Unchecked cast, correct only when T is the concrete subclass itself, as in
     * CdcConsumerRequest extends BaseConsumerRequest<CdcConsumerRequest>.
     */
    private T subClass() {
        return (T) this;
    }

    @Override
    public HttpResponse invoke(
            HttpClient httpClient,
            ApiKeyProvider apiKeyProvider) throws Exception {
        // A positive readTimeout overrides the config value: config 30000 with readTimeout 0 gives
        // 30000, and readTimeout 5000 gives 5000. If both are 0 or less, no timeout is set.
        int requestTimeout = clientConfig.getReadTimeOut();

        if (readTimeout > 0) {
            requestTimeout = readTimeout;
        }

        if (requestTimeout > 0) {
            request.timeout(requestTimeout, TimeUnit.MILLISECONDS);

            if (!timeoutParamSet) {
                // The chosen timeout is also sent to the server as a parameter, but only on the
                // first invoke.
                param("requestTimeout", requestTimeout);
                timeoutParamSet = true;
            }
        }

        return send(request, requestTimeout);
    }

    @Override
    public String getUri() {
        return request.getURI().toString();
    }

    protected final HttpResponse executeRequest() throws
            InvalidRestRequestException,
            ClientRequestFailedException {

        long requestStartTime = System.currentTimeMillis();

        try {
            // no api-key set on the request: use the one from the executor
            if (StringUtils.isBlank(apiKey)) {
                apiKey(executor.getApiKey());
            }

            final HttpResponse response = executor.executeRequest(
                    this,
                    OutType.HTTP_RESPONSE
            );

            // Success and failure are logged with the same arguments except the last, which is
            // null here and the exception in the catch block.
            responseAnalyzer.analyzeAndLog(
                    service,
                    requestId,
                    namespace,
                    entity,
                    System.currentTimeMillis() - requestStartTime,
                    -1L,
                    requestInfo(),
                    null
            );

            return response;
        } catch (Exception t) {
            responseAnalyzer.analyzeAndLog(
                    service,
                    requestId,
                    namespace,
                    entity,
                    System.currentTimeMillis() - requestStartTime,
                    -1L,
                    requestInfo(),
                    t
            );

            // These two declared exceptions are rethrown unchanged after logging.
            if (t instanceof InvalidRestRequestException) {
                throw (InvalidRestRequestException) t;
            }
            if (t instanceof ClientRequestFailedException) {
                throw (ClientRequestFailedException) t;
            }

            // Other failures leave as a RuntimeException that wraps the cause.
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns a supplier, so the parameter map is built only when the analyzer asks for it, and
     * each call copies the request's current parameters.
     */
    public Supplier<Map<String, Object>> requestInfo() {
        return () -> {
            HashMap<String, Object> map = new HashMap<>();
            Fields params = request.getParams();

            for (Fields.Field param : params) {
                map.put(param.getName(), param.getValue());
            }

            return map;
        };
    }

    public int getRequestSize() {
        return requestSize;
    }

    /**
     * True while the estimated size stays strictly below the configured buffer size; for example,
     * size 8000 with a buffer of 8192 still has capacity.
     */
    public boolean hasCapacity() {
        return requestSize < clientConfig.getRequestBufferSize();
    }
}
