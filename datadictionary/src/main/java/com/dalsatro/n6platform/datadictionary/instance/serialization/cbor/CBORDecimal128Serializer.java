/*
 * Writes an N6Decimal128 to a Jackson generator in the encoding fixed at construction. A null
 * value becomes a null token; otherwise the chosen CBORDecimalFormat decides between text, a
 * four-part array or a BigDecimal number.
 */
package com.dalsatro.n6platform.datadictionary.instance.serialization.cbor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.io.IOException;

public class CBORDecimal128Serializer {
    private final CBORDecimalFormat cborDecimalFormat;

    public CBORDecimal128Serializer(CBORDecimalFormat cborDecimalFormat) {
        this.cborDecimalFormat = cborDecimalFormat;
    }

    public void serialize(JsonGenerator gen, N6Decimal128 value) throws IOException {
        if (value == null) {
            gen.writeNull();
            return;
        }
        // When isBigDecimal() is true the configured format is ignored, so STRING and ARRAY only
        // shape the other values.
        if (value.isBigDecimal()) {
            gen.writeNumber(value.asBigDecimal());
            return;
        }
        switch (cborDecimalFormat) {
            case STRING:
                gen.writeNumber(value.asString());
                break;
            // The array order is negative flag, high unscaled part, low unscaled part, then scale;
            // readers must consume it in that order.
            case ARRAY:
                gen.writeStartArray();
                gen.writeBoolean(value.isNegative());
                gen.writeNumber(value.getHiUnscaledValue());
                gen.writeNumber(value.getLoUnscaledValue());
                gen.writeNumber(value.getScale());
                gen.writeEndArray();
                break;
            case BIG_DECIMAL:
                gen.writeNumber(value.asBigDecimal());
            default:
        }
    }
}
