/*
 * Checks a decimal array field. It first runs the inherited array checks, then tests each non-null
 * element against the field's minimum and maximum value, adding one range error per element out of
 * range. Precision and scale are not checked for array elements here.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.DecimalArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.lang.reflect.Method;
import java.util.List;

public class DecimalArrayFieldValidator extends ArrayValidator<Object> {
    private final DecimalArrayField decimalArrayField;

    DecimalArrayFieldValidator(DecimalArrayField decimalArrayField, Method method) {
        super(decimalArrayField, method);
        this.decimalArrayField = decimalArrayField;
    }

    @Override
    protected void validateField(List<Object> value, List<ValidationError> errors) {
        // Runs the inherited ArrayValidator checks first, so occurrence errors come before range
        // errors.
        super.validateField(value, errors);
        if (value == null || value.isEmpty()) {
            return;
        }

        for (Object element : value) {
            if (element == null) {
                continue;
            }
            // Each element is converted through its text form, so any element type whose toString
            // prints a decimal is accepted.
            N6Decimal128 number = N6Decimal128Utils.fromString(element.toString());
            // The DecimalConstraintField defaults mark an unset bound; each set bound is compared.
            if (!DecimalConstraintField.DEFAULT_MIN_VALUE.equals(decimalArrayField.minValue()) &&
                    number.compareTo(decimalArrayField.minValue()) < 0 ||
                    !DecimalConstraintField.DEFAULT_MAX_VALUE.equals(decimalArrayField.maxValue()) &&
                            number.compareTo(decimalArrayField.maxValue()) > 0) {
                // One error is added per out-of-range element, so a list with three bad values
                // yields three errors.
                errors.add(ValidationError.exceedNumberRange(decimalArrayField, number));
            }
        }
    }
}
