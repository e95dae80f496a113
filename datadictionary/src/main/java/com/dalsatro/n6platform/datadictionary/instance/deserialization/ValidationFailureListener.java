/*
 * Receives validation failures tagged with a ValidationFailureType; by default, reportOnly answers
 * true for every type.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization;

public interface ValidationFailureListener
{
    default boolean reportOnly(ValidationFailureType failureType)
    {
        return true;
    }

    void onFailure(ValidationFailureType failureType, DeserializeException failure);
}
