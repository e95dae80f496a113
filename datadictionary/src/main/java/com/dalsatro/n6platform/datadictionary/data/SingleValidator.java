/*
 * Checks a single-valued field for presence. A null value adds a mandatoryFieldMissing error when
 * the field is mandatory; any non-null value passes. Subclasses call this first and then add their
 * own checks.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;

import java.lang.reflect.Method;
import java.util.List;

class SingleValidator<T> extends FieldValidator<T> {
    private SingularField singularField;

    SingleValidator(SingularField singularField, Method method) {
        super(singularField, method);
        this.singularField = singularField;
    }

    @Override
    protected void validateField(T value, List<ValidationError> errors) {
        // Only null counts as missing; an empty string or zero passes.
        if (value == null) {
            if (singularField.isMandatory()) {
                errors.add(ValidationError.mandatoryFieldMissing(singularField));
            }
        }
    }
}
