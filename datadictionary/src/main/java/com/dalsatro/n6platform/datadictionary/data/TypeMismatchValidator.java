/*
 * Reports a field whose bean getter type does not match the dictionary type. It is created only
 * for fields with a getter, and it adds a typeMismatch error only when the getter returns a
 * non-null value.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class TypeMismatchValidator implements Validator<Object> {

    private Field field;

    private final Method method;

    /**
     * This is the bean-side type name reported in the error, not the dictionary type.
     */
    private String beanFieldType;

    TypeMismatchValidator(Field field, Method method, String beanFieldType) {
        this.field = field;
        this.method = method;
        this.beanFieldType = beanFieldType;
    }

    @Override
    public void validate(Object object, List<ValidationError> errors) throws InvocationTargetException, IllegalAccessException {
        Object result = this.method.invoke(object);
        // A null value passes, so a mismatched getter is reported only on beans that actually set
        // it.
        if (result != null) {
            errors.add(ValidationError.typeMismatch(field, beanFieldType));
        }
    }
}
