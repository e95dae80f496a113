/*
 * Passes only entity-level events on to a wrapped DataConsumer and hands each Instance that
 * consumer completes to a separate callback. Entity start, id, references and end are forwarded.
 * List events, struct events and every field value event are swallowed. Through this class, the
 * wrapped consumer therefore sees only entity boundaries, ids and references, never field
 * contents.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.util.BitSet;
import java.util.function.Consumer;

public class DelegatedDataConsumer implements DataConsumer {

    private final DataConsumer dataConsumer;
    private final Consumer<Instance> instanceConsumer;

    /**
     * Neither argument is checked for null; dataConsumer is used on the four forwarded events and
     * instanceConsumer on every endEntity.
     */
    public DelegatedDataConsumer(DataConsumer dataConsumer, Consumer<Instance> instanceConsumer) {
        this.dataConsumer = dataConsumer;
        this.instanceConsumer = instanceConsumer;
    }

    @Override
    public void startEntity(Entity entity) {
        dataConsumer.startEntity(entity);
    }

    @Override
    public void setEntityId(Entity entity, String objectId) {
        dataConsumer.setEntityId(entity, objectId);
    }

    @Override
    public void setReference(Field field, String anchorField, Entity refEntity) {
        dataConsumer.setReference(field, anchorField, refEntity);
    }

    @Override
    public Instance endEntity(Entity entity) {
        // The wrapped consumer finishes the entity first; its result, even a null one, is then
        // given to instanceConsumer and returned. Calls to endEntity with a size also arrive here
        // through the interface default, so the size is not forwarded.
        Instance instance = dataConsumer.endEntity(entity);
        instanceConsumer.accept(instance);
        return instance;
    }

    /**
     * Structure events are ignored, so the wrapped consumer never sees nested lists or structs.
     */
    @Override
    public void startList(StructuredType struct, ArrayField field) {

    }

    @Override
    public void endList(StructuredType struct, ArrayField field) {

    }

    @Override
    public void startStruct(Struct struct, Field field) {

    }

    @Override
    public void endStruct(Struct struct, Field field) {

    }

    /**
     * This and every following value callback does nothing, so field data is discarded.
     */
    @Override
    public void addNull(Field field) {

    }

    @Override
    public void addString(Field field, String value) {

    }

    @Override
    public void addStringArray(Field field, String[] value) {

    }

    @Override
    public void addLong(Field field, long value) {

    }

    @Override
    public void addLongArray(Field field, long[] value) {

    }

    @Override
    public void addDate(Field field, long value) {

    }

    @Override
    public void addDateArray(Field field, long[] value) {

    }

    @Override
    public void addDateTime(Field field, long value) {

    }

    @Override
    public void addDateTimeArray(Field field, long[] value) {

    }

    @Override
    public void addBoolean(Field field, boolean value) {

    }

    @Override
    public void addBooleanArray(Field field, BitSet value) {

    }

    @Override
    public void addEnum(Field field, String value) {

    }

    @Override
    public void addEnumArray(Field field, String[] value) {

    }

    @Override
    public void addDecimal(Field field, N6Decimal128 value) {

    }

    @Override
    public void addDecimalArray(Field field, N6Decimal128[] value) {

    }
}
