/*
 * Checks an array of structs. It runs the inherited array checks, then validates each non-null
 * element with the nested DataValidator and adds its errors.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;

import java.lang.reflect.Method;
import java.util.List;

class StructArrayValidator<T> extends ArrayValidator<T> {
    private final DataValidator<T> dataValidator;

    StructArrayValidator(ArrayField field, Method method, DataValidator<T> dataValidator) {
        super(field, method);
        this.dataValidator = dataValidator;
    }

    @Override
    protected void validateField(List<T> value, List<ValidationError> errors) {
        super.validateField(value, errors);
        if (value != null) {
            for (T data : value) {
                // Null elements are skipped here; nested errors are added in element order.
                if (data != null) errors.addAll(dataValidator.validate(data));
            }
        }
    }
}
