/*
 * Converts a Dictionary model into pretty-printed JSON text by building a Jackson tree. serialize
 * gets the root from dictionaryJsonNode, which writes dictionary-level properties and then one
 * node per structured or enum type; each structured type node holds one node per field. Every
 * element passes through addModelElement, which writes its name, annotations, merged tags and
 * descriptions. Types and fields are sorted by name, and most numeric constraints that equal their
 * default are left out. Any exception raised while building or writing is wrapped in
 * InvalidDictionaryJson.
 */
package com.dalsatro.n6platform.datadictionary.meta.json;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Creates JSON representation of data dictionary
 *
 */
public class DictionaryToJson {

    /**
     * Key written only when the dictionary requires a meta version higher than
     * Dictionary.CURRENT_META_VERSION.
     */
    public static final String META_VERSION = "requiredMetaVersion";

    /**
     * A tag in this set is emitted twice, bare and with "=true" appended; for example "pivotKey"
     * yields both "pivotKey" and "pivotKey=true".
     */
    private final Set<String> trueLegacyTags = new HashSet<>(Arrays.asList("pivotize", "pivotKey", "loadTimeseriesFromSnapshot"));
    /**
     * Like the set above but with "=Yes"; for example "retention" yields "retention" and
     * "retention=Yes". This also applies to the "timeSeries" tag that fieldJsonNode adds to the
     * timeseries field.
     */
    private final Set<String> yesLegacyTags = new HashSet<>(Arrays.asList( "matchIdentifier" , "retention", "timeSeries"));

    public static final String FROM_VERSION = "fromVersion";
    public static final String FROM_REVISION = "fromRevision";
    public static final String TYPE = "type";

    public String serialize(Dictionary dictionary) {
        // Uses a fresh ObjectMapper with default settings.
        return serialize(dictionary, new ObjectMapper());
    }

    public String serialize(Dictionary dictionary, ObjectMapper objectMapper) {
        try {
            final JsonNode jsonNode = dictionaryJsonNode(dictionary, objectMapper);
            final StringWriter stringWriter = new StringWriter();
            // Object members are indented two spaces per level and end lines with "\n" whatever
            // the platform separator.
            final ObjectWriter objectWriter = objectMapper.writer(
                    new DefaultPrettyPrinter().withObjectIndenter(new DefaultIndenter("  ", "\n")));
            objectWriter.writeValue(stringWriter, jsonNode);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new InvalidDictionaryJson("Unexpected error", e);
        }
    }

    /**
     * ObjectNode keeps insertion order, so keys appear as they are put: meta version, namespace,
     * taxonomy, name, annotations, tags, descriptions, revision, version, types.
     */
    private JsonNode dictionaryJsonNode(Dictionary dictionary, ObjectMapper objectMapper) {
        final ObjectNode dictionaryNode = objectMapper.createObjectNode();
        if (dictionary.getRequiresMetaVersion() > Dictionary.CURRENT_META_VERSION) {
            dictionaryNode.put(META_VERSION, dictionary.getRequiresMetaVersion());
        }
        dictionaryNode.put("namespace", dictionary.getNamespace());
        // A null taxonomy adds no key, while an empty one writes an empty array.
        if (dictionary.getTaxonomy() != null) {
            final ArrayNode taxonomyNode = dictionaryNode.putArray("taxonomy");
            for (String element : dictionary.getTaxonomy()) {
                taxonomyNode.add(element);
            }
        }
        // Null extraTags means the dictionary contributes only its own tags.
        addModelElement(dictionary, dictionaryNode, objectMapper, null);
        // A revision of 0 is treated as unset and left out.
        putIfSet(dictionaryNode, "revision", dictionary.getRevision(), 0);
        dictionaryNode.put("version", dictionary.getVersion());
        final ArrayNode types = dictionaryNode.putArray("types");

        // Sorting by name makes the output independent of array order. Types that are neither
        // StructuredType nor EnumType are skipped.
        for (Type type : Arrays.stream(dictionary.getTypes()).sorted(Comparator.comparing(ModelElement::getName)).collect(Collectors.toList())) {
            if (type instanceof StructuredType) {
                types.add(typeJsonNode((StructuredType)type, objectMapper));
            } else if (type instanceof EnumType) {
                types.add(enumJsonNode((EnumType)type, objectMapper));
            }
        }
        return dictionaryNode;
    }

    private JsonNode enumJsonNode(EnumType type, ObjectMapper objectMapper) {
        final ObjectNode enumNode = objectMapper.createObjectNode();
        // Unlike fields, type and enum nodes always carry fromVersion and fromRevision, even when
        // they are zero.
        enumNode.put(FROM_VERSION, type.getFromVersion());
        enumNode.put(FROM_REVISION, type.getFromRevision());
        enumNode.put(TYPE, type.getTypeCategory().name());

        addModelElement(type, enumNode, objectMapper, null);

        // Values appear twice, sorted in natural string order: as a plain "values" array, left out
        // when empty, and as a "constants" array of objects that can carry descriptions, which is
        // always written.
        putArray(enumNode, "values", Stream.of(type.getValues()).sorted().toArray(String[]::new));

        final ArrayNode arrayNode = enumNode.putArray("constants");
        Stream.of(type.getValues()).sorted().forEach(value -> {
            final ObjectNode contentNode = objectMapper.createObjectNode();
            contentNode.put("name", value);
            final String valueDescription = type.getValueDescription(value);
            if (valueDescription != null) {
                contentNode.put("description", valueDescription);
            }
            arrayNode.add(contentNode);
        });

        return enumNode;
    }

    private JsonNode typeJsonNode(StructuredType type, ObjectMapper objectMapper) {
        final ObjectNode typeNode = objectMapper.createObjectNode();
        typeNode.put(FROM_VERSION, type.getFromVersion());
        typeNode.put(FROM_REVISION, type.getFromRevision());
        typeNode.put(TYPE, type.getTypeCategory().name());
        // If several fields are tagged "transpose", the last one in getFields order wins; with
        // fields a then b both tagged, the result is "transpose=b".
        String transposeTag = null;
        for (Field field : type.getFields()) {
            if (field.getTags() != null  && Arrays.asList(field.getTags()).contains("transpose")) {
                transposeTag = "transpose=" + field.getName();
            }
        }
        addModelElement(type, typeNode, objectMapper, transposeTag == null ? null : Collections.singletonList(transposeTag));

        SingularField timeseriesField = null;
        List<Field> shardKeyFields = Collections.emptyList();
        if (type instanceof Entity) {
            timeseriesField = ((Entity) type).getTimeSeriesField();
            final Field[] timeseriesKeyExtension = ((Entity) type).getTimeSeriesKeyExtension();
            // Assumes a timeseries field exists whenever the extension is non-empty, because its
            // name leads "timeseriesKey". Field ts with extension [a, b] gives timeseriesKey [ts,
            // a, b] and timeseriesKeyExtension [a, b].
            if (timeseriesKeyExtension != null && timeseriesKeyExtension.length > 0) {
                final ArrayNode array = typeNode.putArray("timeseriesKeyExtension");
                final ArrayNode oldArray = typeNode.putArray("timeseriesKey");
                oldArray.add(timeseriesField.getName());
                for (Field field : timeseriesKeyExtension) {
                    array.add(field.getName());
                    oldArray.add(field.getName());
                }
            }

            // Defaults to an empty list, so the contains check below yields false for non-entities
            // and for entities without an extension.
            if (((Entity)type).getShardKeyExtension() != null) {
                shardKeyFields = Arrays.asList(((Entity) type).getShardKeyExtension());
            }
        }

        if (type.getSuperType() != null) {
            typeNode.put("extends", type.getSuperType().getName());
        }

        final ArrayNode fields = typeNode.putArray("fields");
        for (Field field : Arrays.stream(type.getFields()).sorted(Comparator.comparing(ModelElement::getName)).collect(Collectors.toList())) {
            // The timeseries field is matched by identity (==), while shard key membership uses
            // List.contains and therefore equals.
            fields.add(fieldJsonNode(field, objectMapper, field == timeseriesField, shardKeyFields.contains(field)));
        }

        return typeNode;
    }

    /**
     * Builds one field node. The two flags become synthetic tags, and the array, length, numeric
     * and decimal constraints are written only when they differ from their defaults.
     */
    private JsonNode fieldJsonNode(Field field, ObjectMapper objectMapper, boolean timeseriesField, boolean shardKeyExtension) {
        final ObjectNode fieldNode = objectMapper.createObjectNode();
        List<String> extraTags = new ArrayList<>();
        // Extra tags are placed before the field's own tags, and addModelElement expands
        // "timeSeries" to also add "timeSeries=Yes".
        if (timeseriesField) {
            extraTags.add("timeSeries");
        }
        if (shardKeyExtension) {
            extraTags.add("shardKeyExtension=Yes");
        }
        addModelElement(field, fieldNode, objectMapper, extraTags);
        fieldNode.put(TYPE, field.getType().getName());
        // Written only when true; false is expressed by absence.
        if (field.isInternal()) {
            fieldNode.put("internal", field.isInternal());
        }
        boolean isArray = field.isArray();
        // The cast relies on isArray() being true only for ArrayField instances. Array fields
        // carry occurrence bounds instead of a "mandatory" flag.
        if (isArray) {
            fieldNode.put("isArray", true);
            ArrayField arrayField = (ArrayField) field;
            putIfSet(fieldNode, "minOccurrences", arrayField.getMinOccurrences(), 0);
            // Default bounds, minimum 0 and maximum -1, are omitted.
            putIfSet(fieldNode, "maxOccurrences", arrayField.getMaxOccurrences(), -1);
        } else {
            boolean mandatory = field.isMandatory();
            if (mandatory) {
                fieldNode.put("mandatory", true);
            }
        }
        if (field instanceof LengthConstraintField) {
            putIfSet(fieldNode, "minLength", ((LengthConstraintField) field).getMinLength(), 0);
            putIfSet(fieldNode, "maxLength", ((LengthConstraintField) field).getMaxLength(), -1);
        }
        if (field instanceof LongConstraintField) {
            // Long.MIN_VALUE and Long.MAX_VALUE count as no bound and are omitted.
            putIfSet(fieldNode, "minValue", ((LongConstraintField) field).getMinValue(), Long.MIN_VALUE);
            putIfSet(fieldNode, "maxValue", ((LongConstraintField) field).getMaxValue(), Long.MAX_VALUE);
        }
        if (field instanceof DecimalConstraintField) {
            putIfSet(fieldNode, "minDecimalValue", ((DecimalConstraintField) field).minValue(), DecimalConstraintField.DEFAULT_MIN_VALUE);
            putIfSet(fieldNode, "maxDecimalValue", ((DecimalConstraintField) field).maxValue(), DecimalConstraintField.DEFAULT_MAX_VALUE);
            // Integer.MIN_VALUE marks precision and scale as unset.
            putIfSet(fieldNode, "precision", ((DecimalConstraintField) field).precision(), Integer.MIN_VALUE);
            putIfSet(fieldNode, "scale", ((DecimalConstraintField) field).scale(), Integer.MIN_VALUE);
        }
        // Only positive values are written, so a field without a starting version or revision has
        // no such keys.
        if (field.getFromVersion() > 0) {
            fieldNode.put(FROM_VERSION, field.getFromVersion());
        }
        if (field.getFromRevision() > 0) {
            fieldNode.put(FROM_REVISION, field.getFromRevision());
        }

        return fieldNode;
    }

    /**
     * Writes name, annotations, tags, description and internalDescription, in that order. Extra
     * tags come first and duplicates are dropped while keeping the first position; legacy tags are
     * expanded. For example, extra ["timeSeries"] plus own ["timeSeries", "x"] gives
     * ["timeSeries", "timeSeries=Yes", "x"].
     */
    private void addModelElement(ModelElement modelElement, ObjectNode node, ObjectMapper objectMapper, List<String> extraTags) {
        node.put("name", modelElement.getName());
        final List<String> outputTags = new ArrayList<>();
        final List<String> inputTags = new ArrayList<>();
        if (extraTags != null) {
            inputTags.addAll(extraTags);
        }
        if (modelElement.getTags() != null) {
            inputTags.addAll(Arrays.asList(modelElement.getTags()));
        }
        for (String tag : inputTags) {
            addIfNotThere(outputTags, tag);
            // The expanded form is inserted directly after the bare tag, unless it is already
            // present.
            if (trueLegacyTags.contains(tag)) {
                addIfNotThere(outputTags, tag + "=true");
            } else if (yesLegacyTags.contains(tag)) {
                addIfNotThere(outputTags, tag + "=Yes");
            }
        }
        // Annotations keep model order, are not sorted, and are not deduplicated.
        if (modelElement.getAnnotations() != null && modelElement.getAnnotations().length > 0) {
            final ArrayNode arrayNode = node.putArray("annotations");
            Stream.of(modelElement.getAnnotations()).forEach(annotation -> {
                final ObjectNode annotationNode = objectMapper.createObjectNode();
                annotationNode.put("name", annotation.getName());
                annotationNode.put("value", annotation.getValue());
                arrayNode.add(annotationNode);
            });
        }
        // No "tags" key is written when there are no tags.
        if (!outputTags.isEmpty()) {
            putArray(node, "tags", outputTags.toArray(new String[0]));
        }
        putIfSet(node, "description", modelElement.getDescription());
        putIfSet(node, "internalDescription", modelElement.getInternalDescription());
    }

    /**
     * Keeps the first occurrence and preserves insertion order.
     */
    private void addIfNotThere(List<String> outputTags, String tag) {
        if (!outputTags.contains(tag)) {
            outputTags.add(tag);
        }
    }

    /**
     * Writes the value only when it differs from the given default, which acts as the "unset"
     * sentinel.
     */
    private void putIfSet(ObjectNode node, String field, int value, int defaultValue) {
        if (value != defaultValue) {
            node.put(field, value);
        }
    }
    private void putIfSet(ObjectNode node, String field, long value, long defaultValue) {
        if (value != defaultValue) {
            node.put(field, value);
        }
    }

    /**
     * The value must not be null, since equals is called on it.
     */
    private void putIfSet(ObjectNode node, String field, N6Decimal128 value, N6Decimal128 defaultValue) {
        if (!value.equals(defaultValue)) {
            // Written as an exact decimal, so all significant digits are kept.
            node.put(field, value.asBigDecimal());
        }
    }

    /**
     * A null string is omitted, while an empty string is still written.
     */
    private void putIfSet(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    private void putArray(ObjectNode node, String field, String[] values) {
        // A null or empty array adds no key at all.
        if (values != null && values.length > 0) {
            final ArrayNode arrayNode = node.putArray(field);
            for (String value : values) {
                arrayNode.add(value);
            }
        }
    }
}
