/*
 * Decides retries from the HTTP status carried by an InvalidRestRequestException found through
 * ExceptionUtils. Server errors, 408, 429 and any configured extra codes are retried, and every
 * other case is not.
 */
package com.dalsatro.n6platform.restclient.retry.condition;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.util.List;

/**
 * <p>จะอนุญาตให้ retry เมื่อ HTTP code เป็น 5xx, 408, 429 หรืออยู่
 * ภายใน <code>additionalStatusCodes</code> รายการเท่านั้น</p>
 *
 * <p>สถานะ 4xx อื่นไม่สามารถ retry ได้ เนื่องจากเป็นข้อมูลที่ส่งไม่ถูกต้อง</p>
 */
public class RetryOnHttpStatusCondition implements RetryPolicy.RetryCondition {

	private final List<Integer> additionalStatusCodes;

	public RetryOnHttpStatusCondition(List<Integer> additionalStatusCodes) {
		this.additionalStatusCodes = additionalStatusCodes;
	}

	@Override
	public <REQUEST extends RetryableRequest> boolean shouldRetry(REQUEST request, Throwable t, int retriesAttempted) {
		// If the lookup finds no such exception, the method falls through to false below.
		InvalidRestRequestException exception = ExceptionUtils.getException(t, InvalidRestRequestException.class);
		if (exception != null) {
			int httpErrorCode = exception.getHttpErrorCode();
			// The caller's extra codes are checked first. For example, 503 retries through the 5xx
			// range. 404 retries only if it is in additionalStatusCodes.
			return	additionalStatusCodes.contains(httpErrorCode)	||
					(httpErrorCode >= 500 && httpErrorCode < 600)   ||
					(httpErrorCode == 408)                          || // 408 Request Timeout
					(httpErrorCode == 429);                            // 429 Too Many Requests
		}
		// Throwables with no InvalidRestRequestException found never cause a retry.
		return false;
	}
}
