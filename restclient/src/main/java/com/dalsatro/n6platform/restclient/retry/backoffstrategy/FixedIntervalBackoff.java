/*
 * Returns one constant wait between retries, whatever the attempt number or failure.
 */
package com.dalsatro.n6platform.restclient.retry.backoffstrategy;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;

/**
 * <p>การ retry ที่มีช่วงเวลาคงที่เท่าเดิมทุกครั้ง ช่วงเวลาที่ห่างกันนี้คือ
 * {@code retryInterval}</p>
 */
public class FixedIntervalBackoff implements RetryPolicy.BackoffStrategy {

	private final int retryInterval;

	public FixedIntervalBackoff(int retryInterval) {
		// The interval goes through ClientUtils.assertIsPositive before it is stored.
		this.retryInterval = ClientUtils.assertIsPositive(retryInterval, "retryInterval");
	}

	@Override
	public <REQUEST extends RetryableRequest> long delayBeforeNextRetry(REQUEST request, Throwable t, int retriesAttempted) {
		// The request, throwable and attempt count are all ignored.
		return retryInterval;
	}
}
