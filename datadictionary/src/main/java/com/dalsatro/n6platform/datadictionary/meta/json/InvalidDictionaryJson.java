/*
 * Unchecked exception that serialize throws when building or writing the dictionary JSON fails.
 */
package com.dalsatro.n6platform.datadictionary.meta.json;

public class InvalidDictionaryJson extends RuntimeException {

    public InvalidDictionaryJson(String message) {
        super(message);
    }

    public InvalidDictionaryJson(String message, Throwable cause) {
        super(message, cause);
    }
}
