package com.dalsatro.n6platform.datadictionary.instance.deserialization;

/**
 * <p>Validation failure type which need to report/listen in case of validation failure.</p>
 *
 */
public enum ValidationFailureType
{
    /**
     * <p>Validation at array length/number of occurrences (field is out of MinOccurs and MaxOccurs range).</p>
     */
    ARRAY_MAX_OCCURRENCE,
    /**
     * <p>Decimal value does not fit the precision and scale of the field.</p>
     */
    DECIMAL_SCALE_PRECISION
}
