/*
 * Checks a string array field. It runs the inherited array checks, then reports each non-null
 * element whose length is below the minimum or above a set maximum.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.StringArrayField;

import java.lang.reflect.Method;
import java.util.List;

class StringArrayFieldValidator extends ArrayValidator<String> {

    private final StringArrayField stringField;

    StringArrayFieldValidator(StringArrayField field, Method method) {
        super(field, method);
        stringField = field;
    }

    @Override
    protected void validateField(List<String> value, List<ValidationError> errors) {
        super.validateField(value, errors);
        if (value == null) {
            return;
        }
        for (String s : value) {
            // A maximum of -1 means no upper limit. With minimum 2 and maximum 5, "a" and "abcdef"
            // each add an error, while "abc" and null elements pass.
            if (s != null && (stringField.getMinLength() > s.length() ||
                    (stringField.getMaxLength() != -1 && stringField.getMaxLength() < s.length()))) {
                errors.add(ValidationError.incorrectStringLength(stringField, s.length()));
            }
        }
    }
}
