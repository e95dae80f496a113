/*
 * Fetches dictionary JSON from the service with GET requests authorised by an API key, either the
 * caller's or one from ApiKeyProvider. retrieveAsJson loops until a 200 body is read or a failure
 * is not retried. Retries are decided first by the RetryPolicy and, when it declines, by
 * retryOnInvalidKey, which renews the key after a 400 INVALID_API_KEY answer.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.basic.Strings;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictionaryProvider {
    private static final Logger log = LoggerFactory.getLogger(DictionaryProvider.class);

    private final HttpClient httpClient;
    private final ApiKeyProvider apiKeyProvider;
    private final String serviceUrl;
    private final int readTimeOut;
    private final RetryPolicy retryPolicy;

    public DictionaryProvider(HttpClient httpClient, ApiKeyProvider apiKeyProvider, String serviceUrl, int readTimeOut,
                              RetryPolicy retryPolicy) {
        this.httpClient = httpClient;
        this.apiKeyProvider = apiKeyProvider;
        this.serviceUrl = serviceUrl;
        this.readTimeOut = readTimeOut;
        this.retryPolicy = retryPolicy;
    }

    /**
     * Return full JSON of given {@code namespace} dictionary
     */
    public String getDictionary(String namespace, String apiKey) throws Exception {
        return retrieveAsJson(String.format("%s/%s/dictionary", serviceUrl, namespace), apiKey);
    }

    /**
     * List of dictionaries in this repository
     */
    public String listDictionaries(String apiKey) throws Exception {
        return retrieveAsJson(String.format("%s/dictionaries", serviceUrl), apiKey);
    }

    private String retrieveAsJson(String resourceUrl, String apiKey) throws
            InvalidRestRequestException, ClientRequestFailedException {
        int attempt = 0;
        while (true) {
            // A new request is built on every pass because the one from a failed attempt has been
            // aborted.
            Request request = this.httpClient.newRequest(resourceUrl).method(HttpMethod.GET)
                    .headers(h -> h.add("accept", "application/json"));
            try {
                // A blank caller key falls back to the provider's key, which is null when the
                // provider has no credentials with a username.
                String apikey = StringUtils.isBlank(apiKey) ? this.apiKeyProvider.get() : apiKey;
                AuthorizationHeader.add(request, apikey);

                InputStreamResponseListener listener = new InputStreamResponseListener();
                request.send(listener);

                // Waits readTimeOut plus one second for the response; with readTimeOut 5000 that
                // is 6000 ms.
                Response response = listener.get(readTimeOut + 1000, TimeUnit.MILLISECONDS);

                int statusCode = response.getStatus();
                if (statusCode != HttpStatus.OK_200) {
                    // Thrown inside the try so that non-200 answers go through the same retry
                    // handling as transport errors.
                    throw new InvalidRestRequestException(statusCode, new HttpContentResponse(response, listener.getInputStream().readAllBytes()));
                }
                return Strings.readStringUTF8(listener.getInputStream());
            } catch (Throwable e) {
                request.abort(e);

                RetryableRequestWrapper requestWrapper = new RetryableRequestWrapper(request);
                boolean retry = retryPolicy.shouldRetry(requestWrapper, e, attempt);
                // The invalid-key check runs only when the policy declines; it renews the key as a
                // side effect.
                if (!retry && retryOnInvalidKey(request, e, attempt)) {
                    // The next attempt takes the renewed key from the provider.
                    apiKey = null;
                    retry = true;
                }
                if (retry) {
                    // One counter serves both kinds of retry, so policy retries also use up the
                    // ten attempts that retryOnInvalidKey allows.
                    attempt++;
                    log.warn("Request {} failed with error {}, retry attempt {}", resourceUrl,
                            ExceptionUtils.getMessage(e), attempt);
                    long delay = retryPolicy.delayBeforeNextRetry(requestWrapper, e, attempt);
                    // Sleeps the policy's delay, given in milliseconds, before the next pass.
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(delay));
                } else {
                    // An InvalidRestRequestException found in e is rethrown as is so callers keep
                    // the HTTP error; any other failure is wrapped in
                    // ClientRequestFailedException.
                    InvalidRestRequestException exception = ExceptionUtils.getException(e, InvalidRestRequestException.class);
                    if (exception != null) {
                        log.error("Request {} failed with HTTP code {}",
                                resourceUrl, exception.getHttpErrorCode(), exception);
                        throw exception;
                    } else {
                        log.error("Request {} failed with error {}", resourceUrl, ExceptionUtils.getMessage(e), e);
                        throw new ClientRequestFailedException("Failed to serve request " + resourceUrl + ", Error " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private boolean retryOnInvalidKey(Request request, Throwable t, int attempt) {
        InvalidRestRequestException ex = ExceptionUtils.getException(t, InvalidRestRequestException.class);
        // Example: a 400 with application code INVALID_API_KEY at attempt 9 renews the key and
        // retries, while the same answer at attempt 10 ends the loop with that exception.
        if (ex != null && ex.getHttpErrorCode() == HttpStatus.BAD_REQUEST_400 && "INVALID_API_KEY".equals(ex.getApplicationErrorCode()) && attempt < 10) {
            log.info("Invalid key will retry again with new key...");
            // renewAndGet clears the cached key before fetching, so the server is asked for a new
            // key rather than the rejected one.
            String apiKey = apiKeyProvider.renewAndGet();
            AuthorizationHeader.add(request, apiKey);
            return true;
        }
        return false;
    }

    /**
     * Wraps the failed request for the RetryPolicy; one wrapper is passed to both shouldRetry and
     * delayBeforeNextRetry for a given failure.
     */
    private class RetryableRequestWrapper implements RetryableRequest {
        private final Request request;

        private RetryableRequestWrapper(Request request) {
            this.request = request;
        }
    }

}
