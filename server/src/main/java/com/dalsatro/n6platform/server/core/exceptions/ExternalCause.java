package com.dalsatro.n6platform.server.core.exceptions;

public interface ExternalCause {
	/** external piece of code that is causing the issue */
	String getName();

	Icon getIcon();
}
