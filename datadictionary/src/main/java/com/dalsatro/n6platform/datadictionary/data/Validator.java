/*
 * Checks one piece of structured data and appends each ValidationError it finds to the caller's
 * list; reflection failures are passed on to the caller.
 */
package com.dalsatro.n6platform.datadictionary.data;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

interface Validator<TStructuredData>
{
    void validate(TStructuredData data, List<ValidationError> errors) throws InvocationTargetException, IllegalAccessException;
}
