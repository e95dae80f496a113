/*
 * Represents an entity type. Its constructor scans the fields once to pick out the id field, the
 * single timeSeries field and the single retention field, and resolves the shard key extension
 * fields from annotations. Breaking these rules throws InvalidDictionaryJson during construction.
 * getIdField falls back to the super type when this entity declares no id field, and
 * getTimeSeriesKeyFields combines the timeSeries field with its key extension.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.meta.json.InvalidDictionaryJson;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Representation of a Dictionary Entity.
 */
public class Entity extends StructuredType {
    public final static String ID_FIELD = "id";
    public final static String LOAD_TIMESERIES_FROM_SNAPSHOT = "loadTimeseriesFromSnapshot";
    public final static String SHARD_KEY_EXTENSION = "shardKeyExtension";
    public final static String NO_SNAPSHOT = "noSnapshot";

    private final Field[] timeSeriesKeyExtension;
    private final SingularField timeSeriesField;
    private final SingularField retentionField;
    private final StringField idField;
    private final Field[] shardKeyExtension;
    private final boolean loadTimeSeriesFromSnapshot;
    private final boolean noSnapshot;

    public Entity(
            String name,
            String[] tags,
            Annotation[] annotations,
            String description,
            String internalDescription,
            Field[] fields,
            Field[] timeSeriesKeyExtension,
            int fromVersion,
            int fromRevision,
            String namespace,
            boolean batchDictionary) {
        super(name, tags, annotations, description, internalDescription, fields, fromVersion, fromRevision, namespace, batchDictionary);
        this.timeSeriesKeyExtension = timeSeriesKeyExtension;

        StringField tempIdField = null;
        SingularField tempTimeSeriesField = null;
        SingularField tempRetentionField = null;

        for (Field field : fields) {
            // Any field named id must be a StringField; if several qualify, the last one wins,
            // since ids get no duplicate check.
            if (field.isId()) {
                if (field instanceof StringField)
                    tempIdField = (StringField) field;
                else
                    throw new InvalidDictionaryJson("Id field must be of type string.");
            }
            // Only singular fields count, so an array field tagged timeSeries is ignored here; a
            // second singular timeSeries field throws.
            if (field instanceof SingularField && field.isTimeSeries()) {
                checkNotSet(tempTimeSeriesField, "Only one field can be timeSeries field in ", name);
                tempTimeSeriesField = (SingularField) field;
            }
            if (field instanceof SingularField && field.isRetention()) {
                checkNotSet(tempRetentionField, "Only one field can be retention field in ", name);
                tempRetentionField = (SingularField) field;
            }
        }

        this.idField = tempIdField;
        this.timeSeriesField = tempTimeSeriesField;
        // Without an explicit retention field, retention falls back to the timeSeries field, which
        // may itself be null.
        this.retentionField = tempRetentionField == null ? timeSeriesField : tempRetentionField;

        this.loadTimeSeriesFromSnapshot = hasTag(LOAD_TIMESERIES_FROM_SNAPSHOT);
        this.noSnapshot = hasTag(NO_SNAPSHOT);

        // Each shardKeyExtension annotation value is split on commas and each part names a field,
        // looked up with getField in annotation order. Null annotations give null rather than an
        // empty array.
        this.shardKeyExtension = annotations == null ? null :
                Stream.of(annotations).
                        filter(s -> SHARD_KEY_EXTENSION.equals(s.getName())).
                        map(Annotation::getValue).
                        filter(Objects::nonNull).
                        flatMap(v -> Stream.of(v.split(","))).
                        map(this::getField).
                        toArray(Field[]::new);

        // This check comes after the field scan because it needs to know whether a timeSeries
        // field was found; an empty extension array is accepted without one.
        if ((timeSeriesKeyExtension != null && timeSeriesKeyExtension.length > 0) && tempTimeSeriesField == null) {
            throw new InvalidDictionaryJson("Timeserieskey extension without timeSeries field for entity '" + name + "'");
        }
    }

    /**
     * Throws when the slot is already filled, which enforces at most one field per role; name is
     * the entity name used in the message.
     */
    private void checkNotSet(SingularField field, String message, String name) {
        if (field != null) throw new InvalidDictionaryJson(message + "'" + name + "'");
    }

    public SingularField getTimeSeriesField() {
        return timeSeriesField;
    }

    public Field[] getTimeSeriesKeyExtension() {
        return timeSeriesKeyExtension;
    }

    public Field[] getShardKeyExtension() {
        return shardKeyExtension;
    }

    @Override
    public TypeCategory getTypeCategory() {
        return TypeCategory.Entity;
    }

    public StringField getIdField() {
        // When this entity has no id field it asks the super type. A null super type gives
        // NullPointerException, and a super type that is not an Entity makes the cast throw
        // ClassCastException.
        return idField == null ? ((Entity)getSuperType()).getIdField() : idField;
    }

    public boolean isLoadTimeSeriesFromSnapshot() {
        return loadTimeSeriesFromSnapshot;
    }

    public boolean hasNoSnapshot() {
        return this.noSnapshot;
    }

    public Field getRetentionField() {
        return this.retentionField;
    }

    /**
     * Returns the timeSeries field first, then any extension fields. Without a timeSeries field
     * the result is empty; the constructor rejects a non-empty extension in that case.
     */
    public Field[] getTimeSeriesKeyFields() {
        if (this.timeSeriesField == null) {
            return new Field[0];
        }

        if (this.timeSeriesKeyExtension == null) {
            return new Field[]{this.timeSeriesField};
        }

        return Stream.concat(Stream.of(this.timeSeriesField), Arrays.stream(this.timeSeriesKeyExtension))
                .toArray(Field[]::new);
    }
}
