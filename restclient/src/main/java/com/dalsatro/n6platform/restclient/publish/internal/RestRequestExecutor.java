/*
 * Runs REST requests against the publish endpoint over one shared Jetty HttpClient, which also
 * backs the API-key provider and the dictionary provider built from the same config. start() must
 * be called before execute(). execute() calls submit() once, and while the result asks for a retry
 * it parks the thread for the retry policy's delay and submits again with a higher attempt number.
 * submit() reports to the listener through onSuccess, onFailure or onException. It also keeps, in
 * a shared atomic, the time of the first failure since the last HTTP 200. Invalid-key and
 * key-limit responses renew the API key before the retry.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.HttpClients;
import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.JsonParser;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.FailedRequestResult;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.RequestStatusListener;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Waiter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestRequestExecutor {

	private static final Logger logger = LoggerFactory.getLogger(RestRequestExecutor.class);
	/**
	 * Holds the millisecond time of the first failed submit after the last HTTP 200, or null while
	 * nothing has failed since then.
	 */
	private final AtomicReference<Long> startTimeOfRestartState = new AtomicReference<>(null);
	private final HttpClient httpClient;
	private final PublishClientConfig clientConfig;
	private final ApiKeyProvider apiKeyProvider;
	private final DictionaryProvider dictionaryProvider;
	/**
	 * Volatile, so a start() or stop() on one thread is seen by execute() on another.
	 */
	private volatile boolean started;

	RestRequestExecutor(PublishClientConfig clientConfig) {
		this(clientConfig, newHttpClient(clientConfig));
	}

	RestRequestExecutor(PublishClientConfig clientConfig, HttpClient httpClient) {
		this.clientConfig = clientConfig;
		this.httpClient = httpClient;
		this.apiKeyProvider = new ApiKeyProvider(httpClient, clientConfig.getPublishUrl(),
				clientConfig.getCredentialProvider(), clientConfig.getLoginAs(), clientConfig.getRequestTimeout(),
				clientConfig.isOauth());
		this.dictionaryProvider = new DictionaryProvider(httpClient, apiKeyProvider, clientConfig.getPublishUrl(),
				clientConfig.getRequestTimeout(), clientConfig.getRetryPolicy());
	}

	/**
	 * Each optional setting is applied only when it is non-null or positive, so a zero or negative
	 * size or timeout leaves the value HttpClients.create gave the client.
	 */
	private static HttpClient newHttpClient(PublishClientConfig clientConfig) {
		HttpClient client = HttpClients.create(clientConfig.getSslContextFactory(), clientConfig.getSelectors());
		Conditions.ifNotNull(clientConfig.getClientName(), client::setName);
		Conditions.ifNotNull(clientConfig.getThreadPool(), client::setExecutor);

		Conditions.ifNotNull(clientConfig.useInputDirectByteBuffers(), client::setUseInputDirectByteBuffers);
		Conditions.ifNotNull(clientConfig.useOutputDirectByteBuffers(), client::setUseOutputDirectByteBuffers);
		Conditions.iff(clientConfig.getRequestBufferSize() > 0,
				() -> client.setRequestBufferSize(clientConfig.getRequestBufferSize()));
		Conditions.iff(clientConfig.getConnectTimeOut() > 0,
				() -> client.setConnectTimeout(clientConfig.getConnectTimeOut()));
		Conditions.iff(clientConfig.getMaxConnectionsPerDestination() > 0,
				() -> client.setMaxConnectionsPerDestination(clientConfig.getMaxConnectionsPerDestination()));
		return client;
	}

	public PublishClientConfig getClientConfig() {
		return clientConfig;
	}

	public void start() throws Exception {
		httpClient.start();
		started = true;
	}

	/**
	 * The finally stops the client and clears started even when invalidating the API key throws.
	 */
	public void stop() throws Exception {
		try {
			Guards.unchecked(apiKeyProvider::invalidateApiKey);
		} finally {
			httpClient.stop();

			started = false;
		}
	}

	public <R extends InboundRequest> void execute(R restRequest, RequestStatusListener<R> requestStatusListener) {
		assertStarted();

		int attempt = 0;
		SubmitResult submitResult = submit(restRequest, attempt, requestStatusListener);
		// A first submit with no error skips the retry loop entirely; a failed submit whose retry
		// flag is false also ends here.
		if (!submitResult.isOk()) {
			final RetryPolicy retryPolicy = clientConfig.getRetryPolicy();
			while (submitResult.retry) {
				attempt++;
				// attempt is 1 on the first retry, and the delay is in milliseconds; for example,
				// 500 becomes 500,000,000 ns for parkNanos.
				long delay = retryPolicy.delayBeforeNextRetry(restRequest, submitResult.error, attempt);
				logger.warn("Request '{}' attempt {} delay {}", restRequest.getRequestId(), attempt, delay);
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(delay));
				submitResult = submit(restRequest, attempt, requestStatusListener);
			}
		}
	}

	/**
	 * Makes one attempt and returns a SubmitResult whose error is null only when the status was
	 * 200 and nothing was thrown.
	 */
	private <R extends InboundRequest> SubmitResult submit(R restRequest, int attempt,
			RequestStatusListener<R> requestStatusListener) {
		boolean retry = false;
		Throwable error = null;
		try {
			final long time = System.currentTimeMillis();
			ContentResponse response = restRequest.invoke(httpClient, apiKeyProvider, clientConfig, attempt);
			int status = response.getStatus();

			if (status == HttpStatus.OK_200) {
				logger.debug("Request '{}' succeeded in '{}' ms", restRequest.getRequestId(),
						(System.currentTimeMillis() - time));
				// Clearing the time on success means the next failure starts a new restart period.
				startTimeOfRestartState.set(null);
				// tryToParse passes null as the fallback, so the listener may get a null map when
				// the body does not parse as JSON.
				requestStatusListener.onSuccess(restRequest, tryToParse(response));
			} else {
				FailedRequestResult failedResult = new FailedRequestResult(status,
						new HttpContentResponse(response, response.getContent()));
				logger.warn("Request '{}' failed with HTTP code '{}', app code '{}'", restRequest.getRequestId(),
						status, failedResult.getApplicationErrorCode());
				error = new InvalidRestRequestException(status, failedResult.getResponse());
				// The || short-circuits, so retryOnInvalidKey, which renews the key, runs only
				// when the policy itself declines to retry.
				retry = clientConfig.getRetryPolicy().shouldRetry(restRequest, error, attempt)
						|| retryOnInvalidKey(failedResult, attempt);
				requestStatusListener.onFailure(restRequest, failedResult, retry);
				// compareAndSet only replaces null, so the earliest failure time since the last
				// success is kept.
				startTimeOfRestartState.compareAndSet(null, System.currentTimeMillis());
			}
		} catch (Exception t) {
			error = t;
			// Extracts an InvalidRestRequestException from t when it carries one; otherwise the
			// exception is treated as a plain transport or client error.
			InvalidRestRequestException irrEx = ExceptionUtils.getException(t, InvalidRestRequestException.class);

			if (irrEx == null) {
				logger.warn("Request '{}' failed with exception.", restRequest.getRequestId(), t);
				retry = clientConfig.getRetryPolicy().shouldRetry(restRequest, t, attempt);
			} else {
				logger.warn("Request '{}' failed with HTTP code '{}', app code '{}'", restRequest.getRequestId(),
						irrEx.getHttpErrorCode(), irrEx.getApplicationErrorCode());
				// The key-limit check runs first, so a matching 429 always parks for a second and
				// renews the key, whatever the policy says.
				retry = retryOnApiKeyLimitExceed(irrEx)
						|| clientConfig.getRetryPolicy().shouldRetry(restRequest, irrEx, attempt);
			}

			requestStatusListener.onException(restRequest, t, retry);
			startTimeOfRestartState.compareAndSet(null, System.currentTimeMillis());
		}

		return new SubmitResult(retry, error);
	}

	private Map<String, Object> tryToParse(ContentResponse response) {
		return Guards.swallowC(() -> JsonParser.parse(response.getContentAsString()), null);
	}

	/**
	 * Retries only HTTP 400 with INVALID_API_KEY while attempt is below 10. For example, attempt 9
	 * renews the key and returns true, while attempt 10 returns false.
	 */
	private boolean retryOnInvalidKey(FailedRequestResult result, int attempt) {
		if (result.getHttpErrorCode() == HttpStatus.BAD_REQUEST_400 && "INVALID_API_KEY".equals(result.getApplicationErrorCode())
				&& attempt < 10) {
			logger.info("Invalid key will retry again with new key...");
			apiKeyProvider.renew();
			return true;
		}
		return false;
	}

	/**
	 * Has no attempt cap: each 429 with APIKEY_LIMIT_EXCEEDED blocks the calling thread for one
	 * second, renews the key and asks for another try.
	 */
	private boolean retryOnApiKeyLimitExceed(InvalidRestRequestException result) {
		if (result.getHttpErrorCode() == HttpStatus.TOO_MANY_REQUESTS_429 && "APIKEY_LIMIT_EXCEEDED".equals(result.getApplicationErrorCode())) {
			logger.warn("ApiKey limit exceed will retry again with new key after 1 sec...");
			Waiter.parkThread(Duration.ofSeconds(1));
			apiKeyProvider.renew();
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no submit has failed since construction or since the last HTTP 200.
	 */
	public Long getStartTimeOfRestartState() {
		return startTimeOfRestartState.get();
	}

	public String getApiKey() {
		return apiKeyProvider.get();
	}

	public void invalidateApiKey() throws Exception {
		apiKeyProvider.invalidateApiKey();
	}

	void renew() {
		apiKeyProvider.renew();
	}

	/**
	 * retry drives the loop in execute, and error is handed to the retry policy to compute the
	 * next delay.
	 */
	static class SubmitResult {
		final boolean retry;
		final Throwable error;

		SubmitResult(boolean retry, Throwable error) {
			this.retry = retry;
			this.error = error;
		}

		boolean isOk() {
			return error == null;
		}
	}

	private void assertStarted() {
		Assert.state(started, "Client not started. Invoke start() first");
	}

	public DictionaryProvider getDictionaryProvider() {
		return dictionaryProvider;
	}
}
