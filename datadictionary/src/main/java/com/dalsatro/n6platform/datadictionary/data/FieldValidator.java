/*
 * Base for validators bound to one dictionary field and one bean getter. validate invokes the
 * getter on the bean and hands the result, cast unchecked to T, to the subclass's validateField.
 * The getter may be null, in which case the value is null. Reflection failures are thrown to the
 * caller.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

abstract class FieldValidator<T> implements Validator<T> {

    protected final Field field;

    private final Method method;

    public FieldValidator(Field field, Method method) {
        this.field = field;
        this.method = method;
    }

    @Override
    public void validate(T object, List<ValidationError> errors) throws InvocationTargetException, IllegalAccessException {
        // The cast is unchecked, so a getter returning some other type fails only where the
        // subclass uses the value.
        Object result = this.method == null ? null : this.method.invoke(object);
        validateField((T) result, errors);
    }

    protected abstract void validateField(T value, List<ValidationError> errors);
}
