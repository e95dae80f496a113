/*
 * Holds one record's field values for a structured type in a map keyed by field name, and replays
 * them as serialization events. Values come in through set, which checks names on entity types and
 * stores Instants as epoch milliseconds, or through uncheckSet, which stores them unchanged.
 * getFieldValueIterator pairs each stored entry with its field definition from the type. serialize
 * walks that iterator between startEntity and endEntity calls on a DataConsumer, recursing into
 * nested struct values through their own iterators. The instance size is only a number that
 * callers store and read back.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.io.IOException;
import java.time.Instant;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class MutableInstance implements Instance {

    private final StructuredType structuredType;

    /**
     * Insertion-ordered when built by the one-argument constructor, so iteration and serialization
     * follow the order in which fields were first set. A null value is never stored, because set
     * and uncheckSet remove the key instead.
     */
    private final Map<String, Object> fieldMap;

    /**
     * Written only through instanceSizeBytes(long) and returned unchanged; nothing here computes
     * it, so it stays 0 until a caller sets it.
     */
    private long instanceSize;

    MutableInstance(StructuredType structuredType) {
        this(structuredType, new LinkedHashMap<>());
    }

    /**
     * The given map is assigned as is, so writes through this instance land in the caller's map
     * and the reverse.
     */
    MutableInstance(StructuredType structuredType, Map<String, Object> fieldMap) {
        this.structuredType = structuredType;
        this.fieldMap = fieldMap;

    }

    @Override
    public Object get(String field) {
        return fieldMap.get(field);
    }

    @Override
    public void set(String field, Object object) {
        // Setting null removes the key, so get returns null and the field drops out of iteration
        // and serialization.
        if (object == null) {
            fieldMap.remove(field);
        } else {
            // Only entity types are checked. There, a name unknown to the type's extended fields
            // is rejected unless it is "id"; other type categories accept any name.
            if (structuredType.getExtendedField(field) == null
                    && !"id".equals(field)
                    && structuredType.getTypeCategory() == TypeCategory.Entity) {
                throw new InvalidFieldException(field, structuredType);
            }
            // Instants are stored as epoch milliseconds, so 1970-01-01T00:00:01Z becomes 1000L.
            // This is the Long form that serialize casts to for Date and DateTime fields.
            if (object instanceof Instant) {
                fieldMap.put(field, ((Instant) object).toEpochMilli());
            } else {
                fieldMap.put(field, object);
            }
        }
    }

    /**
     * Skips the name check and the Instant conversion, so the caller must pass values already in
     * the form serialize expects.
     */
    @Override
    public void uncheckSet(String field, Object object) {
        if (object == null) {
            fieldMap.remove(field);
        } else {
            fieldMap.put(field, object);
        }
    }

    @Override
    public StructuredType getType() {
        return structuredType;
    }

    @Override
    public Iterator<FieldValue> getFieldValueIterator() {
        // Each entry is paired with the type's field definition. A key with no definition, such as
        // one stored through uncheckSet, gets a null field, which serialize then skips.
        return fieldMap.entrySet().stream()

                .map(kv -> new FieldValueImpl(structuredType.getExtendedField(kv.getKey()), kv.getValue()))
                .map(f -> (FieldValue) f) // This line of code is necessary. Java is not smart enough to widen.
                .iterator();
    }

    @Override
    public String toString() {
        return "{\"entity\":\"" + structuredType.getName() + "\", \"value\":" + toJson() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so an instance of a subclass never equals a MutableInstance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MutableInstance instance = (MutableInstance) o;
        // Map equality ignores insertion order, so two instances that set the same values in a
        // different order are equal.
        return Objects.equals(structuredType, instance.structuredType) && Objects.equals(fieldMap, instance.fieldMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(structuredType, fieldMap);
    }

    @Override
    public void instanceSizeBytes(long instanceSize) {
        this.instanceSize = instanceSize;
    }

    @Override
    public long instanceSizeBytes() {
        return instanceSize;
    }

    @Override
        /**
         *
         *   {@inheritDoc}
         */
    public void serialize(@Nonnull Entity entity, @Nonnull DataConsumer dataConsumer) throws IOException {
        // The events are bracketed with the entity passed in, not with this instance's own type.
        dataConsumer.startEntity(entity);
        serialize(this, dataConsumer);
        dataConsumer.endEntity(entity);
    }

    /**
     * Takes any Instance so that nested struct values are walked through their own iterators and
     * types.
     */
    private void serialize(Instance instance, DataConsumer dataConsumer) {
        for (Iterator<FieldValue> iterator = instance.getFieldValueIterator(); iterator.hasNext(); ) {
            FieldValue fieldValue = iterator.next();
            Field field = fieldValue.getField();
            // Entries without a field definition produce no event.
            if (field == null) {
                continue;
            }
            Object value = fieldValue.getValue();
            Type fieldType = field.getType();
            // Array values are cast by category: String and Enum to List<String>, Long, Date and
            // DateTime to List<Long> unboxed into long[], Boolean to BitSet, and Decimal to
            // List<N6Decimal128>. A value of another shape throws ClassCastException.
            if (field.isArray()) {
                switch (fieldType.getTypeCategory()) {
                    case String:
                        dataConsumer.addStringArray(field, ((List<String>) value).toArray(new String[0]));
                        break;
                    case Long:
                        dataConsumer.addLongArray(field, ((List<Long>) value).stream().mapToLong(Long::longValue).toArray());
                        break;
                    case Boolean:
                        dataConsumer.addBooleanArray(field, (BitSet) value);
                        break;
                    case Enum:
                        dataConsumer.addEnumArray(field, ((List<String>) value).toArray(new String[0]));
                        break;
                    case Decimal:
                        dataConsumer.addDecimalArray(field, ((List<N6Decimal128>) value).toArray(new N6Decimal128[0]));
                        break;
                    case Date:
                        dataConsumer.addDateArray(field, ((List<Long>) value).stream().mapToLong(Long::longValue).toArray());
                        break;
                    case DateTime:
                        dataConsumer.addDateTimeArray(field, ((List<Long>) value).stream().mapToLong(Long::longValue).toArray());
                        break;
                    // An entity array holds referenced ids as strings, and each id becomes one
                    // setReference call between startList and endList.
                    case Entity: {
                        dataConsumer.startList((StructuredType) fieldType, (ArrayField) field);
                        List<String> values = (List<String>) value;
                        for (String refVal : values) {
                            dataConsumer.setReference(field, refVal, (Entity) fieldType);
                        }
                        dataConsumer.endList((StructuredType) fieldType, (ArrayField) field);
                        break;
                    }
                    // Each struct element is wrapped in its own startStruct/endStruct pair inside
                    // the list, then serialized recursively.
                    case Struct: {
                        dataConsumer.startList((StructuredType) fieldType, (ArrayField) field);
                        List<Instance> structInstances = (List<Instance>) value;
                        for (Instance structInstance : structInstances) {
                            dataConsumer.startStruct((Struct) fieldType, field);
                            serialize(structInstance, dataConsumer);
                            dataConsumer.endStruct((Struct) fieldType, field);
                        }
                        dataConsumer.endList((StructuredType) fieldType, (ArrayField) field);
                        break;
                    }
                }
            } else {
                switch (fieldType.getTypeCategory()) {
                    case String:
                        dataConsumer.addString(field, (String) value);
                        break;
                    case Long:
                        dataConsumer.addLong(field, (Long) value);
                        break;
                    case Boolean:
                        dataConsumer.addBoolean(field, (Boolean) value);
                        break;
                    case Enum:
                        dataConsumer.addEnum(field, (String) value);
                        break;
                    case Decimal:
                        dataConsumer.addDecimal(field, (N6Decimal128) value);
                        break;
                    case Date:
                        dataConsumer.addDate(field, (Long) value);
                        break;
                    case DateTime:
                        dataConsumer.addDateTime(field, (Long) value);
                        break;
                    case Entity:
                        // A single entity field stores the referenced id as a String, not the
                        // referenced instance.
                        dataConsumer.setReference(field, (String) value, (Entity) fieldType);
                        break;
                    case Struct:
                        // A nested struct is emitted inline between startStruct and endStruct,
                        // recursing with the same consumer.
                        dataConsumer.startStruct((Struct) fieldType, field);
                        serialize((Instance) value, dataConsumer);
                        dataConsumer.endStruct((Struct) fieldType, field);
                        break;
                }
            }
        }
    }


}
