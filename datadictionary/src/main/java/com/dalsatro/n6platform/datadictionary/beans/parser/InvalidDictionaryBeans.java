/*
 * Unchecked exception carrying the joined, sorted list of bean parsing errors.
 */
package com.dalsatro.n6platform.datadictionary.beans.parser;

class InvalidDictionaryBeans extends RuntimeException {
	InvalidDictionaryBeans(String message) {
		super(message);
	}
}
