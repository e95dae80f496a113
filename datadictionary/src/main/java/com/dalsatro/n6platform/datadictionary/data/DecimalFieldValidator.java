/*
 * Checks a single decimal field. It runs the inherited mandatory check, then compares the value
 * with the field's set bounds, then tests it against the field's precision and scale. The two
 * static helpers do that last test and can be called without an instance.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalField;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

public class DecimalFieldValidator extends SingleValidator<Object> {

    private final DecimalField decimalField;

    DecimalFieldValidator(DecimalField decimalField, Method method) {
        super(decimalField, method);

        this.decimalField = decimalField;
    }

    @Override
    protected void validateField(Object beanValue, List<ValidationError> errors) {
        // The mandatory check comes first; a null value then ends the checks.
        super.validateField(beanValue, errors);
        if (beanValue == null) {
            return;
        }
        // Beans hold BigDecimal (or N6Decimal128); both print as decimal text.
        N6Decimal128 value = N6Decimal128Utils.fromString(beanValue.toString());

        // The DecimalConstraintField defaults mark an unset bound; each set bound is compared.
        if (!DecimalConstraintField.DEFAULT_MIN_VALUE.equals(decimalField.minValue()) &&
                value.compareTo(decimalField.minValue()) < 0 ||
                !DecimalConstraintField.DEFAULT_MAX_VALUE.equals(decimalField.maxValue()) &&
                        value.compareTo(decimalField.maxValue()) > 0) {
            errors.add(ValidationError.exceedNumberRange(decimalField, value));
        }

        ValidationError validationError = validatePrecisionAndScale(decimalField, value);
        if (validationError != null) {
            errors.add(validationError);
        }
    }

    /**
     * Returns an overflowDecimal error, or null when the value fits or when precision or scale is
     * unset, which is marked by Integer.MIN_VALUE.
     */
    public static ValidationError validatePrecisionAndScale(DecimalConstraintField decimalField, N6Decimal128 value) {
        if (decimalField.precision() != Integer.MIN_VALUE && decimalField.scale() != Integer.MIN_VALUE) {
            BigDecimal bigDecimal;
            String sValue = value.asString().toUpperCase();
            // Exponent notation is normalised through the plain string form
            if (sValue.contains("E+") || sValue.contains("E-")) {
                // Exponent forms are rebuilt from their plain text before the digit count.
                bigDecimal = new BigDecimal(value.asBigDecimal().toPlainString());
            } else {
                bigDecimal = value.asBigDecimal();
            }

            boolean valid = isValidBigDecimal(
                    bigDecimal,
                    decimalField.precision(),
                    decimalField.scale());

            if (!valid) {
                return ValidationError.overflowDecimal(decimalField, value);
            }
        }
        return null;
    }

    /**
     * Strips trailing zeros, then requires at most scale fractional digits and at most precision
     * minus scale integer digits. With precision 5 and scale 2, 123.45 passes (3 + 2 = 5), while
     * 1234.5 fails (4 + 2 = 6). 100 becomes 1E+2 with precision 1 and scale -2, so it counts as 1
     * - (-2) = 3 integer digits.
     */
    public static boolean isValidBigDecimal(BigDecimal value, int precision, int scale) {
        value = value.stripTrailingZeros();
        if (value.scale() > scale) {
            return false;
        }
        int inputIntegerLength = value.precision() - value.scale();
        return inputIntegerLength + scale <= precision;
    }

}
