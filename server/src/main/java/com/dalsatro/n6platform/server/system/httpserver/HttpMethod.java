/*
 * Lists the four supported HTTP methods, of which only POST and PUT carry a payload; fromString
 * upper-cases its input, so "post" gives POST, and throws IllegalArgumentException for null or
 * unknown names.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import java.util.Optional;

/**
 * HTTP methods supported.
 *
 */

public enum HttpMethod {
	GET, POST, PUT, DELETE;
	
	public boolean isPayloadRequest() {
		return this == POST || this == PUT;
	}
	
	public static HttpMethod fromString(String method) {
		return Optional.ofNullable(method).map(String::toUpperCase).map(HttpMethod::valueOf).orElseThrow(IllegalArgumentException::new);
	}
	
}
