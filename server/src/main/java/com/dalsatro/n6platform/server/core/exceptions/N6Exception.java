package com.dalsatro.n6platform.server.core.exceptions;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

public interface N6Exception extends StructuredInfo
{
	/**
	 * Corresponds to process exception type - will define what to expected from the code producing the message
	 * Main values are:
	 *     incidentClass:ExternalMessagingException and details:ExceptionClassName, when some unknown dependency failed
	 *     message:invalid or message:null when a submitted message is either invalid or corrupted
	 */
	String getIncidentClass();

	/** when false -it will not raise an incident */
	boolean raiseIncident();

	/** Indicates the message should be released as the process was aborted intentionally */
	boolean triggeredByInterrupt();

	default boolean isRecoverable() {
		return false;
	}

	/** Indicates the throwable contains a recoverable exception */
	static boolean recoverable(Throwable t) {
		N6Exception exception = ExceptionUtils.getException(t, N6Exception.class);
		return exception != null && exception.isRecoverable();
	}
}
