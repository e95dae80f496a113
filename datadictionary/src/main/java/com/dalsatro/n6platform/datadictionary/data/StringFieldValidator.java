/*
 * Checks a single string field. It runs the inherited mandatory check, then reports a non-null
 * string whose length falls outside the field's limits.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.StringField;

import java.lang.reflect.Method;
import java.util.List;

class StringFieldValidator extends SingleValidator<String> {

    private final StringField stringField;

    StringFieldValidator(StringField stringField, Method method) {
        super(stringField, method);

        this.stringField = stringField;
    }

    @Override
    protected void validateField(String string, List<ValidationError> errors) {
        super.validateField(string, errors);
        if (string == null) {
            return;
        }

        // The length is in chars, a maxLength of -1 disables the upper limit, and both limits are
        // inclusive. With maxLength 3, "abc" passes and "abcd" fails.
        if (stringField.getMinLength() > string.length() ||
                (stringField.getMaxLength() != -1 && stringField.getMaxLength() < string.length())) {
            errors.add(ValidationError.incorrectStringLength(stringField, string.length()));
        }
    }
}
