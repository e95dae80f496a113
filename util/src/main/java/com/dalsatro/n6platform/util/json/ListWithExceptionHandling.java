package com.dalsatro.n6platform.util.json;

import java.io.IOException;
import java.util.List;

/**
 * If reading or writing an element throws, JSON writes a comma after the last complete element, if
 * any, calls handleException, and then still closes the array with ']'.
 */
public interface ListWithExceptionHandling {

    List<Object> getList();

    /**
     * Will be called when an exception occurs during iteration of the list that is to be serialized.
     *
     * @param e                                      The exception thrown
     * @param outputStreamWriter
     * @param filterNullValues
     * @param convertNumericToStringWhenOverflow
     */
    void handleException(Throwable e, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException;
}
