/*
 * Builds an Instance by walking a structured type's fields and asking the context for each value,
 * recursing into struct-typed fields to build nested instances. Id fields, array fields and single
 * values take separate paths in generateFieldValue. A field whose generated value is null is left
 * unset on the instance.
 */
package com.dalsatro.n6platform.datadictionary.instance.generator.internal;

import com.dalsatro.n6platform.datadictionary.instance.generator.DataGenerator;
import com.dalsatro.n6platform.datadictionary.instance.generator.DataGeneratorContext;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.util.ArrayList;
import java.util.List;

public class DataGeneratorImpl implements DataGenerator {

    @Override
    public Instance generateEntityInstance(StructuredType n6EntityType, DataGeneratorContext context) {
        Instance instance = Instances.createInstance(n6EntityType);
        // The type's own fields are filled first, then the direct super type's fields go into the
        // same instance; only the direct super type is visited. The result of initFields is
        // ignored, so an entity is returned even if every value was null.
        initFields(n6EntityType, context, instance);
        if (n6EntityType.getSuperType() != null) {
            initFields(n6EntityType.getSuperType(), context, instance);
        }
        return instance;
    }

    @Override
    public Instance generateStructInstance(StructuredType n6StructuredType, DataGeneratorContext context) {
        Instance instance = Instances.createInstance(n6StructuredType);
        boolean hasNonNullValue = initFields(n6StructuredType, context, instance);
        // A struct with no non-null values becomes null, so the enclosing initFields leaves that
        // field unset.
        return hasNonNullValue ? instance : null;
    }

    private boolean initFields(StructuredType structuredType, DataGeneratorContext context, Instance instance) {
        boolean hasNonNullValue = false;
        for (Field field : structuredType.getFields()) {
            Object fieldValue = generateFieldValue(field, context);
            // Lists are never null here, so array fields are always set, as an empty list when the
            // size is 0.
            if (fieldValue != null) {
                instance.set(field.getName(), fieldValue);
                hasNonNullValue = true;
            }
        }
        return hasNonNullValue;
    }

    public Object generateFieldValue(Field field, DataGeneratorContext context) {
        // The id check comes before the array check, and id fields must be StringField for the
        // cast to succeed.
        if (field.isId()) {
            return context.nextId((StringField)field);
        } else if (field.isArray()) {
            // Each element is drawn separately; for struct arrays an element can be null when
            // generateStructInstance returns null.
            int size = context.nextCollectionSize(field);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(generateSingleValue(field, context));
            }
            return list;
        } else {
            return generateSingleValue(field, context);
        }
    }

    private Object generateSingleValue(Field field, DataGeneratorContext context) {
        Type type = field.getType();
        // Each cast must match the category, or it throws ClassCastException. The default branch
        // treats every remaining category as an enum.
        switch (type.getTypeCategory()) {
            case Boolean: {
                return context.nextBoolean(field);
            }
            case String: {
                return context.nextString((LengthConstraintField)field);
            }
            case Long: {
                return context.nextLong((LongConstraintField)field);
            }
            case Decimal: {
                return context.nextBigDecimal((DecimalConstraintField)field);
            }
            case Date: {
                return context.nextDate(field);
            }
            case DateTime: {
                return context.nextDateTime(field);
            }
            case Entity: {
                Entity referenceType = (Entity) field.getType();
                // A reference is generated as a fresh id string from the referenced entity's id
                // field, unrelated to any instance generated here.
                return context.nextString(referenceType.getIdField());
            }
            case Struct: {
                return generateStructInstance((StructuredType) type, context );
            }
            default: {
                return context.nextEnum(field);
            }
        }
    }
}
