/*
 * Combines several retry conditions so that a retry happens only when each one agrees. The
 * conditions are kept in a list in the order given and are checked in that order, once per
 * decision.
 */
package com.dalsatro.n6platform.restclient.retry.condition;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>condition การ retry ที่รวมกันด้วยตรรกะ <b>and</b> จึงหมายความว่าจะ
 * retry ก็ต่อเมื่อ conditions ทั้งหมดอนุญาตให้ retry ได้เท่านั้น</p>
 *
 * <p>ใน implementation นี้จะไม่ retry ก็ต่อเมื่อ condition อย่างน้อยหนึ่งอันไม่อนุญาตให้ retry</p>
 */
public class AndRetryCondition implements RetryPolicy.RetryCondition {

	private final List<RetryPolicy.RetryCondition> conditions = new ArrayList<RetryPolicy.RetryCondition>();

	public AndRetryCondition(RetryPolicy.RetryCondition... retryConditions) {
		// The varargs are copied into this object's own list. Changing the caller's array later
		// does not affect it.
		Collections.addAll(conditions, retryConditions);
	}

	/**
	 * A static factory that only calls the constructor, so it behaves exactly the same.
	 */
	public static AndRetryCondition on(RetryPolicy.RetryCondition... retryConditions) {
		return new AndRetryCondition(retryConditions);
	}

	@Override
	public <REQUEST extends RetryableRequest> boolean shouldRetry(REQUEST request, Throwable t, int retriesAttempted) {

		// The loop stops at the first refusal, so later conditions are not asked. With no
		// conditions it returns true.
		for (RetryPolicy.RetryCondition condition : conditions) {
			if (!condition.shouldRetry(request, t, retriesAttempted)) {
				return false;
			}
		}
		return true;
	}
}
