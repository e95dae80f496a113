/*
 * Plain unchecked exception with message, cause, or message-and-cause constructors; it adds no
 * state of its own.
 */
package com.dalsatro.n6platform.server.core.exceptions;

public class StartupException extends RuntimeException
{
	public StartupException(String message) {
		super(message);
	}

	public StartupException(Throwable t) {
		super(t);
	}

	public StartupException(String message, Throwable e) {
		super(message, e);
	}
}
