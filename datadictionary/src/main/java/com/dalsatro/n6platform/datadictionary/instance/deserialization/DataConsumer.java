/*
 * Receives a deserialized document as a stream of events. An entity is opened, given its id,
 * references and typed field values, and then closed. Pairs of list and struct events surround
 * nested values. Each value kind has a scalar callback and an array callback, and boolean arrays
 * arrive as a BitSet. endEntity returns the finished Instance.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization;

import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.util.BitSet;

public interface DataConsumer {

    void startEntity(Entity entity);

    void setEntityId(Entity entity, String objectId);

    void setReference(Field field, String anchorField, Entity refEntity);

    Instance endEntity(Entity entity);

    /**
     * By default the byte size is dropped and the call goes to endEntity(entity); a consumer that
     * records sizes must override this.
     */
    default Instance endEntity(Entity entity, long instanceSizeBytes) {
        return endEntity(entity);
    }

    void startList(StructuredType struct, ArrayField field);

    void endList(StructuredType struct, ArrayField field);

    void startStruct(Struct struct, Field field);

    void endStruct(Struct struct, Field field);

    void addNull(Field field);

    void addString(Field field, String value);

    void addStringArray(Field field, String[] value);

    void addLong(Field field, long value);

    void addLongArray(Field field, long[] value);

    void addDate(Field field, long value);

    void addDateArray(Field field, long[] value);

    void addDateTime(Field field, long value);

    void addDateTimeArray(Field field, long[] value);

    void addBoolean(Field field, boolean value);

    void addBooleanArray(Field field, BitSet value);

    void addEnum(Field field, String value);

    void addEnumArray(Field field, String[] value);

    void addDecimal(Field field, N6Decimal128 value);

    void addDecimalArray(Field field, N6Decimal128[] value);
}
