/*
 * Checks a long array field. It runs the inherited array checks, then reports each non-null
 * element outside the field's minimum and maximum value.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.LongArrayField;

import java.lang.reflect.Method;
import java.util.List;

public class LongArrayFieldValidator extends ArrayValidator<Long> {
    private final LongArrayField longArrayField;

    public LongArrayFieldValidator(LongArrayField longArrayField, Method method) {
        super(longArrayField, method);
        this.longArrayField = longArrayField;
    }

    @Override
    protected void validateField(List<Long> value, List<ValidationError> errors) {
        super.validateField(value, errors);
        // Null lists skip the range check; unset bounds (Long.MIN_VALUE, Long.MAX_VALUE) never fail it.
        if (value == null) {
            return;
        }
        for (Long val : value) {
            // Bounds are inclusive. With minimum 1 and maximum 10, the list [0, 5, null, 11]
            // yields errors for 0 and 11 only.
            if (val != null && (val < longArrayField.getMinValue() || val > longArrayField.getMaxValue())) {
                errors.add(ValidationError.exceedNumberRange(longArrayField, val.longValue()));
            }
        }
    }
}
