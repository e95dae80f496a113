/*
 * Maps each date-time format to a parameter value that is returned lower-cased, so MILLIS yields
 * "millisecondssinceepoch".
 */
package com.dalsatro.n6platform.restclient;

public enum DateTimeFormat {

    ISO_8601("ISO8601"),
    ISO_8601_2("ISO8601-2"),
    MILLIS("MILLISECONDSSINCEEPOCH");

    private final String value;

    DateTimeFormat(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value.toLowerCase();
    }
}
