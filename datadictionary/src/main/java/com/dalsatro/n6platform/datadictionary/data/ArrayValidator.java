/*
 * Checks that a list-valued field has an element count within the occurrence bounds of its
 * ArrayField. Failures are added to the caller's error list rather than thrown. validateField only
 * delegates to checkListSize.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;

import java.lang.reflect.Method;
import java.util.List;

class ArrayValidator<T> extends FieldValidator<List<T>> {

    private final ArrayField arrayField;

    ArrayValidator(ArrayField field, Method method) {
        super(field, method);
        this.arrayField = field;
    }

    @Override
    protected void validateField(List<T> list, List<ValidationError> errors) {
        checkListSize(list, errors);
    }

    protected void checkListSize(List list, List<ValidationError> errors) {
        // A null list counts as size 0, so it fails only when the minimum occurrences is above
        // zero.
        int size = list == null ? 0 : list.size();
        // A maximum of -1 means no upper bound. Because && binds tighter than ||, the minimum
        // check always applies. For example, with min 1 and max 3, sizes 0 and 4 fail and 2
        // passes.
        if (arrayField.getMaxOccurrences() != -1 && size > arrayField.getMaxOccurrences() || size < arrayField.getMinOccurrences()) {
            // array size is not valid
            errors.add(ValidationError.incorrectNumberOfOccurrences(arrayField, size));
        }
    }
}
