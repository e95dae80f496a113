/*
 * Checks a single long field. It runs the inherited mandatory check, then compares a non-null
 * value with the field's inclusive bounds.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.LongField;

import java.lang.reflect.Method;
import java.util.List;

public class LongFieldValidator extends SingleValidator<Long> {

    private final LongField longField;

    public LongFieldValidator(LongField longField, Method method)  {
        super(longField, method);
        this.longField = longField;
    }

    @Override
    protected void validateField(Long value, List<ValidationError> errors) {
        super.validateField(value, errors);
        // A null value skips the range check; unset bounds (Long.MIN_VALUE, Long.MAX_VALUE) never fail it.
        if (value != null) {
            // With minimum 0 and maximum 100, the value 100 passes and 101 adds a range error.
            if (value < longField.getMinValue() || value > longField.getMaxValue()) {
                errors.add(ValidationError.exceedNumberRange(longField, value.longValue()));
            }
        }
    }
}
