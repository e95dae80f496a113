/*
 * Unchecked exception for a field name that the given structured type does not define; the message
 * names both.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;

public class InvalidFieldException extends RuntimeException {
    public InvalidFieldException(String field, StructuredType structuredType) {
        super(field + " is not a field in " + structuredType.getName());
    }
}
