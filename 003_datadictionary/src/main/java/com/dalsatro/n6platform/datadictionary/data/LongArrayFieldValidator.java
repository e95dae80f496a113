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
        // Null lists, and fields whose minimum is left at Long.MIN_VALUE, skip the range check.
        if (value == null || longArrayField.getMinValue() == Long.MIN_VALUE || longArrayField.getMinValue() == Long.MAX_VALUE) {
            return;
        }
        for (Long val : value) {
            // Null elements are skipped; each out-of-range element adds its own error.
            if (val != null && (val < longArrayField.getMinValue() || val > longArrayField.getMaxValue())) {
                errors.add(ValidationError.exceedNumberRange(longArrayField, val.longValue()));
            }
        }
    }
}
