package com.dalsatro.n6platform.restclient.retry.condition;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>condition การ retry ที่รวมกันด้วยตรรกะ <b>or</b> จึงหมายความว่าถ้ามี
 * condition ใดอันหนึ่งอนุญาต ก็จะ retry ไม่ว่าจะมี condition อื่นบอกว่า อย่า
 * retry ก็ตาม</p>
 *
 * <p>ใน implementation นี้จะอนุญาตให้ retry เมื่อพบว่ามี condition อย่าง
 * น้อยหนึ่ง condition อนุญาตให้ retry ได้</p>
 */
public class OrRetryCondition implements RetryPolicy.RetryCondition {

	private final List<RetryPolicy.RetryCondition> conditions = new ArrayList<RetryPolicy.RetryCondition>();

	public OrRetryCondition(RetryPolicy.RetryCondition... retryConditions) {
		Collections.addAll(conditions, retryConditions);
	}

	public static OrRetryCondition on(RetryPolicy.RetryCondition... retryConditions) {
		return new OrRetryCondition(retryConditions);
	}

	@Override
	public <REQUEST extends RetryableRequest> boolean shouldRetry(REQUEST request, Throwable t, int retriesAttempted) {
		// This returns at the first condition that allows a retry and skips the rest. With no
		// conditions the result is false, the opposite of AndRetryCondition.
		for (RetryPolicy.RetryCondition condition : conditions) {
			if (condition.shouldRetry(request, t, retriesAttempted)) {
				return true;
			}
		}
		return false;
	}
}
