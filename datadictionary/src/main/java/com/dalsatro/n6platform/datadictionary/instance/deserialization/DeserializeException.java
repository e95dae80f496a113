package com.dalsatro.n6platform.datadictionary.instance.deserialization;

/**
 * Thrown when instance data cannot be read or does not match the dictionary.
 */
public class DeserializeException extends RuntimeException {
    public DeserializeException(String message) {
        super(message);
    }

    public DeserializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
