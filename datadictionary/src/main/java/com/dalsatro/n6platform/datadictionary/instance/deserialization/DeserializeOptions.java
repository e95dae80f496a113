/*
 * Holds the switches a deserializer reads: validation, type checking, date handling, projections,
 * paging, input format and per-type listeners for validation failures. It is a mutable fluent
 * builder. defaults() starts with every boolean false, an empty projection list, no limit or skip,
 * JSON format and no listeners. Each setter returns the same object, so calls can be chained.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization;

import com.dalsatro.n6platform.datadictionary.data.Format;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Options for deserialization
 */
public class DeserializeOptions {

    /**
     * When true, validate() reports false whatever the validate flag holds.
     */
    private boolean resilient;
    private boolean validate;
    private boolean enforceTypeCheck;
    private boolean rejectDateWithTime;
    private boolean validateMaxOccurrences;
    private boolean validateNullReferenceFields;
    /**
     * Empty by default; the setter stores the given list as it is, without copying it.
     */
    private List<String> projections = Collections.emptyList();
    /**
     * Null means the option was not set, so an unset limit or skip can be told apart from zero.
     */
    private Integer limit;
    private Integer skip;
    private Format format = Format.JSON;
    /**
     * Starts as an immutable empty map, so every lookup returns null until a map is supplied
     * through the setter.
     */
    private Map<ValidationFailureType, ValidationFailureListener> reportValidationFailures = Collections.emptyMap();

    private DeserializeOptions()
    {
    }

    public static DeserializeOptions defaults()
    {
        return new DeserializeOptions();
    }

    public boolean resilient()
    {
        return resilient;
    }

    public DeserializeOptions resilient(boolean resilient)
    {
        this.resilient = resilient;
        return this;
    }

    public boolean validateNullReferenceFields()
    {
        return validateNullReferenceFields;
    }

    public DeserializeOptions validateNullReferenceFields(boolean validateNullReferenceFields)
    {
        this.validateNullReferenceFields = validateNullReferenceFields;
        return this;
    }

    public boolean validate()
    {
        // Validation runs only when it was requested and resilient mode is off; for example,
        // validate(true).resilient(true) yields false.
        return validate && !resilient;
    }

    public DeserializeOptions validate(boolean validate)
    {
        this.validate = validate;
        return this;
    }

    public DeserializeOptions enforceTypeCheck(boolean enforceTypeCheck)
    {
        this.enforceTypeCheck = enforceTypeCheck;
        return this;
    }

    public boolean enforceTypeCheck()
    {
        return enforceTypeCheck;
    }

    public DeserializeOptions projections(List<String> projections)
    {
        this.projections = projections;
        return this;
    }

    public List<String> projections()
    {
        return projections;
    }

    public DeserializeOptions limit(Integer limit)
    {
        this.limit = limit;
        return this;
    }

    public Integer limit()
    {
        return limit;
    }

    public Integer skip()
    {
        return skip;
    }

    public DeserializeOptions skip(Integer skip)
    {
        this.skip = skip;
        return this;
    }

    public DeserializeOptions rejectDateWithTime(boolean rejectDateWithTime)
    {
        this.rejectDateWithTime = rejectDateWithTime;
        return this;
    }

    public boolean rejectDateWithTime()
    {
        return rejectDateWithTime;
    }

    public DeserializeOptions dataFormat(Format format)
    {
        this.format = format;
        return this;
    }

    public Format dataFormat()
    {
        return format;
    }

    public DeserializeOptions validateMaxOccurrences(boolean validateMaxOccurrences)
    {
        this.validateMaxOccurrences = validateMaxOccurrences;
        return this;
    }

    public boolean validateMaxOccurrences()
    {
        return validateMaxOccurrences;
    }

    public ValidationFailureListener reportValidationFailures(ValidationFailureType validationFailureType)
    {
        // Returns null when no listener is registered for this failure type.
        return reportValidationFailures.get(validationFailureType);
    }

    public DeserializeOptions reportValidationFailures(@Nonnull Map<ValidationFailureType, ValidationFailureListener> reportValidationFailures)
    {
        // A null map is rejected with a NullPointerException, so the lookup above never runs
        // against a null map.
        this.reportValidationFailures = Objects.requireNonNull(reportValidationFailures, "reportValidationFailures must not be null");
        return this;
    }
}
