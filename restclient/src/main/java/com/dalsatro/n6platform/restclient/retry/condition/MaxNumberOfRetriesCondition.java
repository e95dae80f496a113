/*
 * Allows a retry while the number of attempts so far is below a fixed limit.
 */
package com.dalsatro.n6platform.restclient.retry.condition;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;

/**
 * <p>จำนวน retry ไม่ควรเกิน maxRetry</p>
 */
public class MaxNumberOfRetriesCondition implements RetryPolicy.RetryCondition {

	private final int maxRetry;

	public MaxNumberOfRetriesCondition(int maxRetry) { this.maxRetry = maxRetry; }

	@Override
	public <REQUEST extends RetryableRequest> boolean shouldRetry(REQUEST request, Throwable t, int retryAttempted) {
		// With maxRetry 3, attempts 0, 1 and 2 retry and attempt 3 stops. A limit of zero or less
		// never retries.
		return retryAttempted < maxRetry;
	}
}
