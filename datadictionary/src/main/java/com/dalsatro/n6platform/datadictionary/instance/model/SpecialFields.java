/*
 * Defines, once during class initialisation, the reserved underscore-prefixed fields used for
 * update bookkeeping: received and committed sequence, request id, bulk update timestamp,
 * publication mode and a legacy offset. Each field is tagged INTERNAL and resolved against the
 * primitive type map before use. The fields are then indexed by name in a shared map that fields()
 * returns and that overrideSpecialFields can replace wholesale.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.PrimitiveType;
import com.dalsatro.n6platform.datadictionary.meta.model.SyntheticLongField;
import com.dalsatro.n6platform.datadictionary.meta.model.SyntheticStringField;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

import java.util.HashMap;
import java.util.Map;

public final class SpecialFields {

    private static final String LEGACY_OFFSET = "_offset";

    private static final String RECEIVED_SEQUENCE = "_receivedSequence";

    private static final String COMMITTED_SEQUENCE = "_committedSequence";

    public static final String BULK_UPDATE_TIME_STAMP = "_bulkUpdateTimestamp";

    private static final String REQUEST_ID = "_requestId";

    public static final String PUB_MODE = "_pubMode";

    //Deprecated. Mapped to _receivedSequence.
    @Deprecated(forRemoval = true)
    public static final Field sequenceField;

    public static final Field receivedSequenceField;


    public static final Field committedSequenceField;


    public static final Field requestIdField;

    //Legacy offset field
    public static final Field legacyOffsetField;

    public static final Field bulkUpdateTimeStampField;

    public static final Field pubModeField;

    /**
     * Volatile so that a map installed by overrideSpecialFields is seen by threads that later call
     * fields().
     */
    private static volatile Map<String, Field> fields;

    private SpecialFields() {

    }

    static {
        // Each synthetic field must be resolved with a type from this map, keyed "string", "long"
        // or "date", before it is used.
        final Map<String, Type> primitiveTypeMap = PrimitiveType.createPrimitiveTypeMap();
        requestIdField = new SyntheticStringField(new String[] { "INTERNAL" }, new Annotation[0], "RequestId of update", "RequestId of update", "_requestId", 0, 500, false, 0, 0);
        requestIdField.resolve(primitiveTypeMap.get("string"));

        receivedSequenceField = new SyntheticLongField(new String[] { "INTERNAL" }, new Annotation[0], "Received Sequence of update", "Received Sequence of update", "_receivedSequence", Long.MIN_VALUE, Long.MAX_VALUE,
                false, 0, 0);
        receivedSequenceField.resolve(primitiveTypeMap.get("long"));

        // The same object, so the deprecated constant and receivedSequenceField are
        // interchangeable and always agree.
        sequenceField = receivedSequenceField;

        // Only the name "_offset" distinguishes it; its descriptions match the received sequence
        // field.
        legacyOffsetField = new SyntheticLongField(new String[] { "INTERNAL" }, new Annotation[0], "Received Sequence of update", "Received Sequence of update", "_offset", Long.MIN_VALUE, Long.MAX_VALUE,
                false, 0, 0);
        legacyOffsetField.resolve(primitiveTypeMap.get("long"));

        bulkUpdateTimeStampField = new SyntheticLongField(new String[] { "INTERNAL" }, new Annotation[0], "Bulk Update Time Stamp", "Bulk Update Time Stamp", "_bulkUpdateTimestamp", 0L, 500L, false, 0, 0);
        bulkUpdateTimeStampField.resolve(primitiveTypeMap.get("date"));

        pubModeField = new SyntheticLongField(new String[] { "INTERNAL" }, new Annotation[0], "PubMode", "Update part of publication mode", "_pubMode", 0L, 500L, false, 0, 0);
        pubModeField.resolve(primitiveTypeMap.get("string"));

        committedSequenceField = new SyntheticLongField(new String[] { "INTERNAL" }, new Annotation[0], "Committed Sequence of update", "Committed Sequence of update", "_committedSequence", Long.MIN_VALUE, Long.MAX_VALUE,
                false, 0, 0);
        committedSequenceField.resolve(primitiveTypeMap.get("long"));

        // Must run last, because create reads every field constant above, and those must already
        // be assigned.
        fields = create();
    }


    /**
     * Replaces the entire map, and fields() then returns the given map as is. The Field constants
     * themselves are unaffected.
     */
    public static void overrideSpecialFields(Map<String, Field> fieldsOverride) {
        fields = fieldsOverride;
    }


    private static Map<String, Field> create() {
        final Map<String, Field> map = new HashMap<>();
        // sequenceField and receivedSequenceField are one object with one name, so the later put
        // overwrites the same key and the map holds a single entry for both.
        addField(map, sequenceField);
        addField(map, legacyOffsetField);
        addField(map, requestIdField);
        addField(map, bulkUpdateTimeStampField);
        addField(map, pubModeField);
        addField(map, receivedSequenceField);
        addField(map, committedSequenceField);
        return map;
    }


    private static void addField(Map<String, Field> map, Field field) {
        map.put(field.getName(), field);
    }

    public static Map<String, Field> fields() {
        return fields;
    }


}
