/*
 * Reports a bean getter that has no matching dictionary field. It adds an unrecognizedFieldError
 * naming the getter's field only when the getter returns a non-null value.
 */
package com.dalsatro.n6platform.datadictionary.data;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class UnknownFieldValidator implements Validator<Object> {

    private String fieldName;

    private final Method method;

    UnknownFieldValidator(String fieldName, Method method) {
        this.fieldName = fieldName;
        this.method = method;
    }

    @Override
    public void validate(Object object, List<ValidationError> errors) throws InvocationTargetException, IllegalAccessException {
        // The getter always comes from the bean's getter map, so it is never null here.
        Object result = this.method.invoke(object);
        if (result != null) {
            errors.add(ValidationError.unrecognizedFieldError(fieldName));
        }
    }
}
