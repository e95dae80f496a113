/*
 * Carries one validation failure as an immutable pair of a ValidationErrorType and a readable
 * message. The static factories pick the type and build the message from the field's dictionary
 * metadata and the value that was found, so callers pass only those two things. Code outside this
 * package gets instances only through these factories, because the constructor is package-private.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

public class ValidationError
{
    private final ValidationErrorType validationErrorType;
    private final String              message;

    /**
     * Package-private, so callers elsewhere cannot pair a type with an arbitrary message and must
     * use a factory.
     */
    ValidationError(ValidationErrorType validationErrorType, String message)
    {
        this.validationErrorType = validationErrorType;
        this.message = message;
    }

    public ValidationErrorType getValidationErrorType()
    {
        return validationErrorType;
    }

    public String getMessage()
    {
        return message;
    }

    public static ValidationError incorrectNumberOfOccurrences(ArrayField field, int size)
    {
        // With minOccurrences 1, maxOccurrences 3 and size 5 the message reads "Incorrect number
        // of occurrences for <name>. Must be 1 - 3, was 5".
        return new ValidationError(ValidationErrorType.INCORRECT_NUMBER_OF_OCCURRENCES, "Incorrect number of occurrences for " + field.getName() + ". Must be " + field.getMinOccurrences() + " - " + field.getMaxOccurrences() + ", was " + size);
    }

    /**
     * Reported under INCORRECT_NUMBER_OF_OCCURRENCES, so a missing mandatory singular value falls
     * in the same group as array count failures when errors are sorted by type.
     */
    public static ValidationError mandatoryFieldMissing(SingularField field)
    {
        return new ValidationError(ValidationErrorType.INCORRECT_NUMBER_OF_OCCURRENCES, "Mandatory field value missing for " + field.getName());
    }

    public static ValidationError incorrectStringLength(LengthConstraintField field, int size)
    {
        return new ValidationError(ValidationErrorType.INCORRECT_STRING_LENGTH, "Incorrect string length for " + field.getName() + ". Must be " + field.getMinLength() + " - " + field.getMaxLength() + ", was " + size);
    }

    public static ValidationError exceedNumberRange(LongConstraintField field, long value)
    {
        return new ValidationError(ValidationErrorType.EXCEED_NUMBER_RANGE, "Value not in allowed range for " + field.getName() + ". Must be between " + field.getMinValue() + " to " + field.getMaxValue() + ", was " + value);
    }

    public static ValidationError exceedNumberRange(DecimalConstraintField field, N6Decimal128 value)
    {
        return new ValidationError(ValidationErrorType.EXCEED_NUMBER_RANGE, "Value not in allowed range for " + field.getName() + ". Must be between " + field.minValue() + " to " + field.maxValue() + ", was " + value);
    }

    public static ValidationError unrecognizedFieldError(String field)
    {
        return new ValidationError(ValidationErrorType.UNRECOGNIZED_FIELD, "Field '" + field + "' has a value but is not in the dictionary");
    }

    public static ValidationError validationFailed(String error)
    {
        return new ValidationError(ValidationErrorType.VALIDATION_FAILED, "Validation failed: " + error);
    }

    public static ValidationError typeMismatch(Field field, String beanFieldType)
    {
        // The message shows the dictionary side as "<field name>.<field type name>", then " != "
        // and the bean's type name.
        return new ValidationError(ValidationErrorType.TYPE_MISMATCH, "Type mismatch between bean and dictionary failed at " + field.getName() + "." + field.getType().getName() + " != " + beanFieldType);
    }

    public static ValidationError overflowDecimal(DecimalConstraintField field, N6Decimal128 value)
    {
        // The message puts the declared precision and scale next to the rejected value, e.g.
        // "decimal(10,2)" for precision 10 and scale 2.
        return new ValidationError(ValidationErrorType.OVERFLOW, "Field " + field.getName() + " with the value " + value + " exceeds the maximum supported precision and scale for the decimal(" + field.precision() + "," + field.scale() + ") type");
    }

    @Override
    public String toString()
    {
        // Renders as "errorType:<enum name>, error:<message>", where the message keeps any prefix
        // its factory added, such as "Validation failed: ".
        return "errorType:" + validationErrorType + ", error:" + message;
    }
}
