/*
 * Builds, from a dictionary structured type and a bean class, an ordered set of Validator objects
 * that read the bean's getters by reflection, and then runs them against bean instances. The
 * constructor matches each dictionary field to a getter and picks validators by field kind and
 * constraints. It also flags getters that have no dictionary field. Struct fields get a nested
 * DataValidator, taken from a map shared through the recursion. validate collects every
 * ValidationError, turns any exception thrown by a validator into a validationFailed error, and
 * finally adds the errors of a validator built for the bean's superclass.
 */
package com.dalsatro.n6platform.datadictionary.data;

import com.dalsatro.n6platform.datadictionary.beans.generator.DefaultDictionaryToJavaMapping;
import com.dalsatro.n6platform.datadictionary.beans.generator.DictionaryPrimitiveMapping;
import com.dalsatro.n6platform.datadictionary.beans.parser.DictionaryBeansError;
import com.dalsatro.n6platform.datadictionary.beans.parser.FieldTypeInfo;
import com.dalsatro.n6platform.datadictionary.beans.parser.ParserUtils;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongField;
import com.dalsatro.n6platform.datadictionary.meta.model.PrimitiveType;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type parameter is the bean class; its simple name must match the name of a structured type
 * in the dictionary.
 */
public class DataValidator<T> {

    /**
     * Built once in the constructor and run in this order by validate.
     */
    private final Validator[] validators;

    /**
     * Read only inside the constructor, so a later call to setDictionaryPrimitiveMapping has no
     * effect on the validators already built.
     */
    private DictionaryPrimitiveMapping dictionaryPrimitiveMapping = new DefaultDictionaryToJavaMapping();

    /**
     * Null unless the dictionary type has a supertype; it is built from the bean's superclass.
     */
    private final DataValidator parentValidator;

    /**
     * Starts an empty type-to-validator map that is shared by the whole tree of nested struct
     * validators built from here.
     */
    public DataValidator(final Dictionary dictionary, final Class<T> bean) {
        this(dictionary, bean, new HashMap<>());
    }

    private DataValidator(final Dictionary dictionary, final Class<T> bean,
            final Map<Type, DataValidator<?>> validatorMap) {
        // The cast throws ClassCastException if the name resolves to a dictionary type that is not
        // structured.
        StructuredType n6Type = (StructuredType) dictionary.getType(bean.getSimpleName());

        // Getters are keyed by the dictionary field name, which is how the field loop below and
        // the unknown-field scan look them up.
        Map<String, Method> beanMethodMap = ParserUtils.getBeanGetters(bean);
        ArrayList<Validator> inValidators = new ArrayList<>();
        List<DictionaryBeansError> errors = new ArrayList<>();

        // Holds one nested validator per struct type, shared with nested validators, so two fields
        // of the same struct type, or a struct that contains itself, share a single instance.
        validatorMap.put(n6Type, this);

        // Each dictionary field gets at most one type-mismatch validator, or else a set of
        // validators chosen by its kind and constraints.
        for (Field field : n6Type.getFields()) {
            // Mandatory field?
            boolean checkRequired = false;
            if (field instanceof SingularField) {
                SingularField sf = (SingularField) field;

                checkRequired = sf.isMandatory();
            } else {
                ArrayField extendedField = (ArrayField) field;

                // Array fields need a check when minOccurrences is above zero or maxOccurrences is
                // set; -1 marks an unbounded maximum.
                checkRequired =
                        extendedField.getMinOccurrences() > 0 || extendedField.getMaxOccurrences() > -1;
            }

            // This is null when the bean has no getter for the field; FieldValidator then treats
            // the value as null.
            Method method = beanMethodMap.get(field.getName());
            final FieldTypeInfo fieldTypeInfo = method == null ? null :
                    ParserUtils.getFieldTypeInfo(bean.getSimpleName() + "." + field.getName(), method.getGenericReturnType(), errors, dictionaryPrimitiveMapping);
            boolean typeMismatch = false;

            // With no getter, or no resolved type, no mismatch is detected and the field falls
            // through to the constraint validators.
            if (fieldTypeInfo != null && fieldTypeInfo.getType() != null) {
                if (field.getType() instanceof PrimitiveType) {
                    // A dictionary primitive needs a primitive bean type with the same type name.
                    typeMismatch = !fieldTypeInfo.isPrimitive() ||
                            !field.getType().getName().equals(fieldTypeInfo.getType());
                } else {
                    // A non-primitive field mismatches when the bean type's reference-ness differs
                    // from whether the dictionary type is an Entity.
                    typeMismatch = fieldTypeInfo.isReference() != field.getType() instanceof Entity;
                }

                // A mismatched field gets only this validator; its constraint checks are skipped.
                if (typeMismatch) {
                    inValidators.add(new TypeMismatchValidator(field, method, fieldTypeInfo.getType()));
                }
            }

            if (!typeMismatch) {
                boolean list = field.isArray();

                if (field instanceof LengthConstraintField) {
                    LengthConstraintField stringField = (LengthConstraintField) field;

                    // Any length bound adds the check even for an optional field. For example, an
                    // optional string with maxLength 10 gets a StringFieldValidator.
                    checkRequired |=
                            stringField.getMinLength() > 0 || stringField.getMaxLength() > -1;
                    if (checkRequired) {
                        if (list) {
                            inValidators
                                    .add(new StringArrayFieldValidator((StringArrayField) stringField, method));
                        } else {
                            inValidators.add(new StringFieldValidator((StringField) stringField, method));
                        }
                    }
                } else if (field instanceof LongConstraintField) {
                    LongConstraintField longConstrainField = (LongConstraintField) field;

                    // Long.MIN_VALUE and Long.MAX_VALUE mark unset bounds, so setting either bound
                    // adds the range check.
                    checkRequired |= longConstrainField.getMinValue() != Long.MIN_VALUE
                            || longConstrainField.getMaxValue() != Long.MAX_VALUE;
                    if (checkRequired) {
                        if (list) {
                            inValidators.add(new LongArrayFieldValidator((LongArrayField) longConstrainField, method));
                        } else {
                            inValidators.add(new LongFieldValidator((LongField) longConstrainField, method));
                        }
                    }
                } else if (field instanceof DecimalConstraintField) {
                    DecimalConstraintField decimalField = (DecimalConstraintField) field;
                    // The DecimalConstraintField defaults mark unset bounds, precision and scale;
                    // setting any of them adds the check.
                    checkRequired |= !DecimalConstraintField.DEFAULT_MIN_VALUE.equals(decimalField.minValue())
                            || !DecimalConstraintField.DEFAULT_MAX_VALUE.equals(decimalField.maxValue())
                            || decimalField.precision() != DecimalConstraintField.DEFAULT_PRECISION
                            || decimalField.scale() != DecimalConstraintField.DEFAULT_SCALE;
                    if (checkRequired) {
                        if (list) {
                            inValidators.add(new DecimalArrayFieldValidator((DecimalArrayField) decimalField, method));
                        } else {
                            inValidators.add(new DecimalFieldValidator((DecimalField) decimalField, method));
                        }
                    }
                } else {
                    // Struct fields with a getter are always validated recursively, even when they
                    // are neither mandatory nor bounded.
                    if (field.getType() instanceof Struct && fieldTypeInfo != null) {
                        // The map already holds a validator when the same struct type was seen
                        // earlier or is still being built higher up, so a self-containing struct
                        // does not recurse forever.
                        DataValidator<?> dataValidator = validatorMap.get(field.getType());
                        if (dataValidator == null) {
                            dataValidator = new DataValidator<>(dictionary,
                                        fieldTypeInfo.getBean(), validatorMap);
                        }

                        if (list) {
                            inValidators.add(new StructArrayValidator((ArrayField) field, method, dataValidator));
                        } else {
                            inValidators.add(new StructValidator((SingularField) field, method, dataValidator));
                        }
                    }

                    // Plain fields, including entities and struct fields, get only the mandatory
                    // or occurrence check, and only when it is required.
                    if (checkRequired) {
                        if (list) {
                            inValidators.add(new ArrayValidator((ArrayField) field, method));
                        } else {
                            inValidators.add(new SingleValidator((SingularField) field, method));
                        }
                    }
                }
            }
        }

        // Any getter without a matching dictionary field is reported, but only when it returns a
        // non-null value.
        for (Map.Entry<String, Method> entry : beanMethodMap.entrySet()) {
            if (n6Type.getField(entry.getKey()) == null) {
                inValidators.add(new UnknownFieldValidator(entry.getKey(), entry.getValue()));
            }
        }

        validators = inValidators.toArray(new Validator[0]);

        // The parent is built through the public constructor, so it starts its own type map and
        // uses the default primitive mapping.
        parentValidator = n6Type.getSuperType() == null ? null :
                new DataValidator(dictionary, bean.getSuperclass());
    }

    public void setDictionaryPrimitiveMapping(DictionaryPrimitiveMapping dictionaryPrimitiveMapping) {
        this.dictionaryPrimitiveMapping = dictionaryPrimitiveMapping;
    }

    /**
     * Returns a new list each time; it is empty when every check passes.
     */
    public List<ValidationError> validate(T t) {
        List<ValidationError> errors = new ArrayList<>();

        for (Validator fieldChecker : this.validators) {
            // One failing validator does not stop the others; its stack trace becomes a
            // validationFailed error.
            try {
                fieldChecker.validate(t, errors);
            } catch (Exception e) {
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                errors.add(ValidationError.validationFailed(stringWriter.toString()));
            }
        }

        // Supertype errors are appended after this type's own errors.
        if (parentValidator != null) {
            errors.addAll(parentValidator.validate(t));
        }

        return errors;
    }

}
