/*
 * Checks a single struct field. It runs the inherited mandatory check, then validates a non-null
 * value with the nested DataValidator, which may be shared with other fields of the same struct
 * type.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;

import java.lang.reflect.Method;
import java.util.List;

class StructValidator<T> extends SingleValidator<T> {
    private final DataValidator<T> dataValidator;

    StructValidator(SingularField singularField, Method method, DataValidator<T> dataValidator) {
        super(singularField, method);

        this.dataValidator = dataValidator;
    }

    @Override
    protected void validateField(T value, List<ValidationError> errors) {
        super.validateField(value, errors);
        if (value != null) {
            // The nested validator returns a new list, which is appended whole.
            errors.addAll(dataValidator.validate(value));
        }
    }
}
