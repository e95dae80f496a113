package com.dalsatro.n6platform.datadictionary.instance.model;

/**
 * Exception thrown when a value held by an Instance is not of the expected type.
 */
public class InvalidFieldValueException extends RuntimeException {
    /**
     * Takes a finished message. Instance builds it from the field name or list index and the found
     * and expected types.
     */
    public InvalidFieldValueException(String message) {
        super(message);
    }
}
