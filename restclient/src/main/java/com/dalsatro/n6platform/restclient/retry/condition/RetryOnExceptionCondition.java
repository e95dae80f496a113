package com.dalsatro.n6platform.restclient.retry.condition;

import com.dalsatro.n6platform.restclient.RetryableRequest;
import com.dalsatro.n6platform.restclient.retry.RetryPolicy;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * <p>จะทำการ retry ก็ต่อเมื่อเป็น {@link TimeoutException} หรือ {@link IOException} และ
 * ไม่ใช่ {@link UnknownHostException} และไม่ใช่ {@link MalformedURLException}
 * หรือเป็น exception ที่อยู่ในรายการ <code>retryOnExceptions</code></p>
 */
public class RetryOnExceptionCondition implements RetryPolicy.RetryCondition {

	/**
	 * The list is kept as passed, not copied.
	 */
	private final List<Class<? extends Throwable>> retryOnExceptions;

	public RetryOnExceptionCondition(List<Class<? extends Throwable>> retryOnExceptions) {
		this.retryOnExceptions = retryOnExceptions;
	}

	@Override
	public <REQUEST extends RetryableRequest> boolean shouldRetry(REQUEST request, Throwable throwable, int retriesAttempted) {
		return canRetry(throwable, retryOnExceptions);
	}

	/**
	 * <p>จะอนุญาตให้ retry ก็ต่อเมื่อเป็น {@link TimeoutException} หรือ
	 * {@link IOException} และ ไม่ใช่ {@link UnknownHostException} และไม่ใช่
	 * {@link MalformedURLException} หรือเป็น exception ที่อยู่ในรายการ
	 * {@code retryOnExceptions}</p>
	 * <p>ถ้าเป็น {@link javax.net.ssl.SSLHandshakeException} ที่มีข้อความ
	 * "Abruptly closed by peer" จะ retry ได้ ส่วน {@link javax.net.ssl.SSLException}
	 * อื่นจะไม่ retry</p>
	 *
	 * @param e ข้อผิดพลาดที่ต้องการจะ retry
	 * @return  {@code true} ถ้าข้อผิดพลาดเข้าข่าย retry, {@code false} ถ้า
	 * ข้อผิดพลาดไม่ควรทำการ retry
	 */
	private static boolean canRetry(Throwable e, List<Class<? extends Throwable>> retryOnExceptions) {
		// A null error never retries. A TimeoutException found here retries even when an
		// UnknownHostException or SSLException is also present, because the timeout check skips
		// the IO exclusions. The extra list is walked only when both built-in checks fail, so it
		// must be non-null by then.
		return e != null && (
				(retryIOException(e) || retryTimeoutException(e)) ||
						retryOnExceptions(e, retryOnExceptions)
		);
	}

	private static boolean retryTimeoutException(Throwable e) {
		Exception exception = ExceptionUtils.getException(e, TimeoutException.class);
		return exception != null;
	}

	private static boolean retryOnExceptions(Throwable e, List<Class<? extends Throwable>> retryOnExceptions) {
		// Any one listed class is enough. An empty list adds no retryable errors.
		for (Class<? extends Throwable> retryOnException : retryOnExceptions) {
			Throwable exception = ExceptionUtils.getException(e, retryOnException);
			if (exception != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>ถ้า {@code Throwable e} เป็น {@link IOException} แต่ต้องไม่ใช่ {@link UnknownHostException}
	 * และ {@link MalformedURLException} และถ้าเป็น {@link javax.net.ssl.SSLHandshakeException}
	 * ที่มีข้อความ "Abruptly closed by peer" จะ retry ได้ ส่วน
	 * {@link javax.net.ssl.SSLException} อื่นจะไม่ retry</p>
	 *
	 * @param e ข้อผิดพลาดที่ต้องการจะ retry
	 */
	public static boolean retryIOException(Throwable e) {
		IOException exception = ExceptionUtils.getException(e, IOException.class);
		// The parentheses around the last OR matter because && binds tighter than ||. Without
		// them, a handshake error with that message would retry even with an UnknownHostException
		// or no IOException at all.
		return exception != null
				&& !ExceptionUtils.containsException(e, UnknownHostException.class)
				&& !ExceptionUtils.containsException(e, MalformedURLException.class)
				&& ((ExceptionUtils.containsException(e, SSLHandshakeException.class) && ExceptionUtils.containsMessage(e, "Abruptly closed by peer"))
				|| !ExceptionUtils.containsException(e, SSLException.class));
	}
}
