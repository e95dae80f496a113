package com.dalsatro.n6platform.datadictionary.instance.serialization.cbor;

/**
 * Wire form used for decimal fields that are not already held as BigDecimal.
 */
public enum CBORDecimalFormat {
    /**
     * Serialize as a textual CBOR string
     */
    STRING,
    /**
     * Serialize in a binary format as 128-bit decimal sign&magnitude form
     */
    ARRAY,
    /**
     * Serialize in a binary format as big decimal
     */
    BIG_DECIMAL,
}
