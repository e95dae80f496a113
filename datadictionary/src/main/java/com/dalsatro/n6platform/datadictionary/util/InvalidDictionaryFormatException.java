/*
 * Unchecked exception signalling that a dictionary value has an unacceptable format; it carries
 * only a message.
 */
package com.dalsatro.n6platform.datadictionary.util;

public class InvalidDictionaryFormatException extends RuntimeException {
	public InvalidDictionaryFormatException(final String message) {
		super(message);
	}
}
