/*
 * BaseN6Exception without a cause. The one-argument form passes no detail, so its message is the
 * incident class alone.
 */
package com.dalsatro.n6platform.server.core.exceptions;

public class ServerApiException extends BaseN6Exception {

	public ServerApiException(String incidentClass) {
		this(incidentClass, null, null);
	}

	public ServerApiException(String incidentClass, String detailsKey, String details) {
		super(incidentClass, null, detailsKey, details);
	}
}
