/*
 * The categories a ValidationError is tagged with; each ValidationError factory decides which one
 * applies.
 */
package com.dalsatro.n6platform.datadictionary.data;

public enum ValidationErrorType
{
    INCORRECT_NUMBER_OF_OCCURRENCES,
    INCORRECT_STRING_LENGTH,
    UNRECOGNIZED_FIELD,
    TYPE_MISMATCH,
    VALIDATION_FAILED,
    EXCEED_NUMBER_RANGE,
    OVERFLOW,
}
