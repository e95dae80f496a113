/*
 * Picks CBOR for any name that starts with CBOR in any case, and JSON for null or anything else.
 */
package com.dalsatro.n6platform.datadictionary.data;

public enum Format {
    JSON, CBOR;

    public static Format from(String dataFormat) {
        return dataFormat == null ? JSON : (dataFormat.toUpperCase().startsWith("CBOR") ? CBOR : JSON);
    }
}
