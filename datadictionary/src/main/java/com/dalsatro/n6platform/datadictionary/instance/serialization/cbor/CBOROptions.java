/*
 * Mutable, chainable settings for CBOR output, where each setter returns this. defaults() gives
 * epoch-millisecond timestamps and BigDecimal decimals. CborSerializer copies the decimal format
 * when it is constructed, so changing it afterwards does not affect an existing serializer, while
 * the timestamp formatter is read again on each write.
 */
package com.dalsatro.n6platform.datadictionary.instance.serialization.cbor;

import com.dalsatro.n6platform.datadictionary.instance.iterator.EpochTimestampFormatter;

public class CBOROptions {
    private EpochTimestampFormatter dateTimeFormatter = EpochTimestampFormatter.MILLIS;
    private CBORDecimalFormat decimalFormat = CBORDecimalFormat.BIG_DECIMAL;

    public static CBOROptions defaults() {
        return new CBOROptions();
    }

    public EpochTimestampFormatter dateTimeFormatter() {
        return dateTimeFormatter;
    }

    public CBOROptions dateTimeFormatter(EpochTimestampFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
        return this;
    }

    public CBORDecimalFormat decimalFormat() {
        return decimalFormat;
    }

    public CBOROptions decimalFormat(CBORDecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
        return this;
    }
}
