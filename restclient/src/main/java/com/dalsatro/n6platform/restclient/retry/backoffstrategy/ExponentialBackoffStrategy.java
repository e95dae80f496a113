/*
 * Computes the wait before a retry as baseSleepTimeMs doubled once per earlier attempt, capped at
 * maxSleepMs. Both limits are fixed at construction, and the request and throwable play no part in
 * the result.
 */
package com.dalsatro.n6platform.restclient.retry.backoffstrategy;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;

/**
 * <p>การ retry ที่มีอัตราส่วนขยายเท่ากับ <code>c * 2 <sup>retryAttempted</sup></code>
 * โดย <code>c</code> คือ <code>baseSleepTimeMs</code> พารามิเตอร์</p>
 */
public class ExponentialBackoffStrategy implements RetryPolicy.BackoffStrategy {

	private static final int MAX_RETRIES = 30;
	private final int baseSleepTimeMs;
	private final int maxSleepMs;


	public ExponentialBackoffStrategy(int baseSleepTimeMs, int maxSleepMs) {
		// Both values go through ClientUtils.assertIsPositive before being stored.
		this.baseSleepTimeMs = ClientUtils.assertIsPositive(baseSleepTimeMs, "baseSleepTimeMs");
		this.maxSleepMs = ClientUtils.assertIsPositive(maxSleepMs, "maxSleepMs");
	}

	@Override
	public <REQUEST extends RetryableRequest> long delayBeforeNextRetry(REQUEST request, Throwable t, int retriesAttempted) {
		// Capping the shift at 30 keeps (1L << 30) times any int well inside long range. For
		// example, with base 100 and cap 5000, attempt 3 gives 8 * 100 = 800, and attempt 10 gives
		// 102400, which is cut to 5000.
		int retries = Math.min(retriesAttempted, MAX_RETRIES);
		return Math.min((1L << retries) * baseSleepTimeMs, maxSleepMs);
	}
}
