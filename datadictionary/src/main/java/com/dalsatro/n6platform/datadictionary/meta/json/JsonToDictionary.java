/*
 * Turns dictionary JSON text into a Dictionary model, collecting every validation problem into one
 * shared error list and throwing InvalidDictionaryJson with all messages at the end rather than at
 * the first problem. parse reads the top-level attributes and seeds a type map with the primitive
 * types. It then sends each element of "types" through parseType, which picks parseEnum or
 * parseStructuredType; the latter calls parseField for each field. Field type names and "extends"
 * names are parked as UnresolvedField and UnresolvedSupers records and linked in a second pass
 * once every type is registered, so a type may refer to one declared later. The get/expect helpers
 * return defaults or placeholders on missing or mistyped values so parsing can go on, and several
 * legacy notations are rewritten into their current form along the way.
 */
package com.dalsatro.n6platform.datadictionary.meta.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalField;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LongArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongField;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.PrimitiveType;
import com.dalsatro.n6platform.datadictionary.meta.model.SingularField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.duplicateDefinition;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.fieldCombinationNotAllowed;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.incorrectIdField;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.incorrectJsonType;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.invalidFieldName;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.invalidTypeName;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.missingJsonField;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.undefinedShardKeyExtension;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.undefinedSuper;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.undefinedTimeseriesField;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.undefinedType;
import static com.dalsatro.n6platform.datadictionary.meta.json.DictionaryJsonError.unsupportedMetaVersion;

public class JsonToDictionary {
    /**
     * Suffix stripped from tags by getTags, so "indexed=true" is stored as "indexed".
     */
    public static final String TRUE = "=true";
    /**
     * Suffix stripped from tags by getTags, so "timeSeries=Yes" is stored as "timeSeries".
     */
    public static final String YES = "=Yes";
    /**
     * Field name accepted by parseField even though it fails Field.validName.
     */
    public static final String INVALID_NAME_ALLOWED_FOR_COMPATIBILITY = "144aIndicator";

    /**
     * Passing null for both version and revision makes parse read them from the JSON, where
     * "version" is then mandatory and "revision" defaults to 0.
     */
    public Dictionary parse(String json) {
        return parse(json, null, null);
    }

    /**
     * Non-null version or revision arguments override the JSON values. All problems found are
     * reported together by one InvalidDictionaryJson; only malformed JSON text fails earlier,
     * inside parseJson.
     */
    public Dictionary parse(String json, Integer version, Integer revision) {
        List<DictionaryJsonError> errors = new ArrayList<>();
        JsonNode dictionaryNode = parseJson(json);

        // A missing requiredMetaVersion defaults to the current meta version, so only a JSON that
        // asks for a newer meta version than this code supports is rejected.
        int requiredMetaVersion = getInt(null, dictionaryNode, "requiredMetaVersion", Dictionary.CURRENT_META_VERSION, errors);
        if (requiredMetaVersion > Dictionary.CURRENT_META_VERSION) {
            errors.add(unsupportedMetaVersion(Dictionary.CURRENT_META_VERSION, requiredMetaVersion));
        }

        String name = getString("dictionary", dictionaryNode, "name", true, errors);
        String[] taxonomy = getTaxonomy(dictionaryNode, errors);
        String namespace = getString(name, dictionaryNode, "namespace", true, errors);
        String description = getString(name, dictionaryNode, "description", false, errors);
        String internalDescription = getString(name, dictionaryNode, "internalDescription", false, errors);
        String[] tags = getTags(name, dictionaryNode, errors);
        Annotation[] annotations = getAnnotations(name, dictionaryNode, errors);
        int actualRevision = revision == null ? getInt(name, dictionaryNode, "revision", 0, errors) : revision;
        // With no version argument and no "version" in the JSON, getInt records a missing-field
        // error and returns -1. The error list then forces the final throw, so -1 never reaches a
        // Dictionary.
        int actualVersion = version == null ? getInt(name, dictionaryNode, "version", null, errors) : version;

        // Initialize primitive types
        List<Type> types = new ArrayList<>();
        // User types go into this same map, so a user type that reuses a primitive's name is
        // reported as a duplicate definition.
        Map<String, Type> typeMap = PrimitiveType.createPrimitiveTypeMap();

        // Add primitive types to types list in order
        for (String type : typeMap.keySet().stream().sorted().collect(Collectors.toList())) {
            types.add(typeMap.get(type));
        }

        JsonNode typesNode = dictionaryNode.get("types");
        if (typesNode != null && !typesNode.isArray()) {
            // Recorded as an error, so the dictionary is rejected at the end.
            errors.add(incorrectJsonType(name + ".types", JsonNodeType.ARRAY, typesNode));
        }

        List<UnresolvedSupers> unresolvedSupers = new ArrayList<>();
        if (typesNode != null) {
            // Pre-scan by name only: batchDictionary is true only when both a "Batch" and a
            // "BatchRun" type are declared. The flag is then handed to every Entity built below. A
            // type without a name reads as "" here and matches neither.
            boolean hasBatch = false;
            boolean hasBatchRun = false;
            for (JsonNode typeNode : typesNode) {
                String typeName = typeNode.path("name").asText();
                if ("Batch".equals(typeName)) {
                    hasBatch = true;
                    continue;
                }
                if ("BatchRun".equals(typeName)) {
                    hasBatchRun = true;
                }
            }
            boolean batchDictionary = hasBatch && hasBatchRun;

            Iterator<JsonNode> typeElements = typesNode.elements();
            List<UnresolvedField> unresolvedFields = new ArrayList<>();
            // Types are kept in JSON order after the primitives. A type whose name already exists
            // is reported, and the later definition is left out of the map and the list.
            while (typeElements.hasNext()) {
                JsonNode typeNode = typeElements.next();
                Type type = parseType(typeNode, unresolvedFields, unresolvedSupers, errors, namespace, batchDictionary);
                if (typeMap.containsKey(type.getName())) {
                    errors.add(duplicateDefinition(name, type.getName()));
                } else {
                    typeMap.put(type.getName(), type);
                    types.add(type);
                }
            }
            // Second pass, run only after every type is registered, which is what lets a field
            // name a type declared further down. Primitive field types such as "string" are looked
            // up the same way. An unknown name is reported and resolve still receives null; the
            // error list guarantees no Dictionary is returned in that case.
            for (UnresolvedField unresolvedField : unresolvedFields) {
                Field field = unresolvedField.getField();
                Type type = typeMap.get(unresolvedField.getTypeName());
                if (type == null) {
                    errors.add(undefinedType(name + "." + field.getName(), unresolvedField.getTypeName()));
                }
                field.resolve(type);
            }
        }

        // Supers are linked only after all types exist. The named super must be a StructuredType,
        // so extending an enum or an unknown name both produce an undefinedSuper error.
        for (UnresolvedSupers unresolvedSuper : unresolvedSupers) {
            String superTypeName = unresolvedSuper.getTypeName();
            Type type = typeMap.get(superTypeName);
            if (type instanceof StructuredType) {
                unresolvedSuper.getChild().resolveSuper((StructuredType) type);
            } else {
                errors.add(undefinedSuper(unresolvedSuper.getChild().getName(), superTypeName));
            }
        }

        // Runs on every type, primitives included, and only after field types and supers have been
        // linked.
        types.forEach(Type::resolved);

        // Only when at least one type uses "extends": every Entity for which
        // getExtendedField("id") returns null is reported together with its super type's name, or
        // null if it has none. The cast is sound because the category was checked first.
        if (!unresolvedSupers.isEmpty()) {
            for (Type type : types) {
                if (type.getTypeCategory() == TypeCategory.Entity &&
                        ((StructuredType) type).getExtendedField("id") == null)
                    errors.add(DictionaryJsonError.extendStruct(type.getName(),
                            ((StructuredType) type).getSuperType() == null ? null
                                    : ((StructuredType) type).getSuperType().getName()));
            }
        }

        // Example message: "2 errors found while parsing dictionary JSON." followed by the two
        // error messages, one per line.
        if (!errors.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(errors.size()).append(" errors found while parsing dictionary JSON.\n");
            for (DictionaryJsonError error : errors) {
                errorMessage.append(error.getMessage()).append("\n");
            }
            throw new InvalidDictionaryJson(errorMessage.toString());
        }
        // The types array holds the primitives sorted by name, followed by the user types in JSON
        // order.
        return new Dictionary(taxonomy, name, tags, annotations, description, internalDescription, namespace,
                actualVersion, actualRevision, types.toArray(new Type[0]), requiredMetaVersion);
    }
    
    /**
     * An optional array whose elements are all turned to text. A non-array value is reported, and
     * the taxonomy is then null, as it is when absent.
     */
    private String[] getTaxonomy(JsonNode dictionaryNode, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = expectArray("dictionary", dictionaryNode, "taxonomy", errors);
        return jsonNode != null ? jsonArrayToStringArray(jsonNode.elements()) : null;
    }

    /**
     * USE_BIG_DECIMAL_FOR_FLOATS keeps floating-point literals as exact decimals, which getDecimal
     * depends on for decimal bounds. Malformed JSON is the one failure thrown at once instead of
     * being collected.
     */
    private JsonNode parseJson(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        try {
            return objectMapper.readTree(json);
        } catch (IOException e) {
            throw new InvalidDictionaryJson("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Builds one type from its JSON node, dispatching to the enum parser or the structured-type
     * parser. For a structured type with "extends", the link to the super is queued in
     * unresolvedSupers for parse to resolve later.
     */
    private Type parseType(JsonNode typeNode, List<UnresolvedField> unresolvedFields, List<UnresolvedSupers> unresolvedSupers,
            List<DictionaryJsonError> errors, String namespace, boolean batchDictionary) {

        String name = getString("type", typeNode, "name", true, errors);
        // An invalid name is recorded, but the type is still built so that errors in its fields
        // are reported in the same run.
        if (name != null && !StructuredType.validName(name)) {
            errors.add(invalidTypeName(name));
        }
        String description = getString(name, typeNode, "description", false, errors);
        String internalDescription = getString(name, typeNode, "internalDescription", false, errors);
        String[] tags = getTags(name, typeNode, errors);
        Annotation[] annotations = getAnnotations(name, typeNode, errors);
        int fromVersion = getInt("type", typeNode, "fromVersion", 0, errors);
        int fromRevision = getInt("type", typeNode, "fromRevision", 0, errors);
        // The optional "type" attribute carries the category name, for example "Enum", "Entity" or
        // "Struct".
        String typeCategory = getString(name, typeNode, "type", false, errors);

        // Enums are declared either with 'type': 'Enum' or, in the older format, with a 'values' array.
        if (TypeCategory.Enum.name().equals(typeCategory) || typeNode.has("values")) {
            return parseEnum(name, typeNode, tags, annotations, description, internalDescription, errors, fromVersion, fromRevision);
        } else {
            // Having a super makes the type an Entity inside parseStructuredType.
            String superType = getString(name, typeNode, "extends", false, errors);
            StructuredType structuredType = parseStructuredType(name, typeNode, tags, annotations, description, internalDescription,
                    unresolvedFields, errors, superType != null, fromVersion, fromRevision, namespace, batchDictionary, typeCategory);
            if (superType != null) {
                unresolvedSupers.add(new UnresolvedSupers(structuredType, superType));
            }
            return structuredType;
        }
    }

    /**
     * Decides Entity versus Struct and collects the fields. The result is an Entity when the type
     * extends another, is declared with category "Entity", or has a field named "id"; otherwise it
     * is a Struct. Also turns legacy time-series and shard-key notations into timeseries key
     * extensions and a shardKeyExtension annotation.
     */
    private StructuredType parseStructuredType(String name, JsonNode typeNode, String[] tags, Annotation[] annotations,
            String description, String internalDescription, List<UnresolvedField> toResolve, List<DictionaryJsonError> errors,
            boolean hasSuper, int fromVersion, int fromRevision, String namespace, boolean batchDictionary, String typeCategory) {

        // Optional; when absent or not an array the type ends up with no fields, and the latter
        // case is reported.
        ArrayNode fieldsNode = expectArray(name, typeNode, "fields", errors);

        boolean entity = hasSuper || TypeCategory.Entity.name().equals(typeCategory);
        boolean struct = TypeCategory.Struct.name().equals(typeCategory);
        List<Field> fieldList = new ArrayList<>();
        Map<String, Field> fieldMap = new HashMap<>();
        String timeSeriesFieldFromKey = null;

        // Legacy key: its first entry names the time-series field, which parseField tags as
        // "timeSeries". With ["date","region"], "date" becomes the time-series field and "region"
        // becomes an extension in the entity branch below.
        ArrayNode timeseriesKeyNode = expectArray(name, typeNode, "timeseriesKey", errors);
        if (timeseriesKeyNode != null && !timeseriesKeyNode.isEmpty()) {
            timeSeriesFieldFromKey = timeseriesKeyNode.get(0).asText();
        }

        String transposeField = null;
        // A tag such as "transpose=amount" makes the field "amount" receive a "transpose" tag in
        // parseField; if several such tags exist, the last wins. "transpose=true" never gets here
        // in this form, because getTags has already shortened it to "transpose".
        if (tags != null) {
            for (String tag : tags) {
                if (isTransposeTag(tag)) {
                    transposeField = tag.substring("transpose=".length());
                }
            }
        }

        List<Field> timeseriesKeyExtension = new ArrayList<>();
        List<Field> shardKeyExtension = new ArrayList<>();
        boolean hasIdField = false;

        if (fieldsNode != null) {
            Iterator<JsonNode> iterator = fieldsNode.elements();
            // Becomes true once an accepted field carries the time-series flag. From then on
            // parseField treats timeSeries tags on the following fields as timeseries key
            // extensions.
            boolean checkBackwardCompatibleTimeSeriesTag = false;
            while (iterator.hasNext()) {
                JsonNode fieldNode = iterator.next();
                Field field = parseField(name, fieldNode, toResolve, errors, timeSeriesFieldFromKey, transposeField, checkBackwardCompatibleTimeSeriesTag,
                        timeseriesKeyExtension, shardKeyExtension);
                if (field != null) {
                    // A repeated field name is reported and the later field is left out of the
                    // field list and map.
                    if (fieldMap.containsKey(field.getName())) {
                        errors.add(duplicateDefinition(name, field.getName()));
                    } else {
                        boolean idField = field.getName().equals("id");
                        if (idField)
                            hasIdField = true;
                        // Any field named "id" promotes the type to an Entity.
                        entity = entity || idField;
                        fieldList.add(field);
                        fieldMap.put(field.getName(), field);
                        checkBackwardCompatibleTimeSeriesTag = checkBackwardCompatibleTimeSeriesTag || field.isTimeSeries();
                    }
                }
            }
        }

        if (entity) {
            // An explicit timeseriesKeyExtension array is appended after any extensions already
            // collected from field tags; names that aren't fields of this type are reported.
            JsonNode timeseriesExtensionNode = expectArray(name, typeNode, "timeseriesKeyExtension", errors);
            if (timeseriesExtensionNode != null) {
                extractKeyComponent(name, fieldMap, timeseriesKeyExtension, timeseriesExtensionNode, errors);
            } else {
                // Check backward compatibility
                List<Field> timeseriesKeyList = new ArrayList<>();
                JsonNode backwardTimeseriesKeyNode = expectArray(name, typeNode, "timeseriesKey", errors);
                if (backwardTimeseriesKeyNode != null) {
                    extractKeyComponent(name, fieldMap, timeseriesKeyList, backwardTimeseriesKeyNode, errors);
                    // Every entry after the first becomes an extension unless already present. For
                    // ["date","region","product"], "region" and "product" are appended.
                    for (int i = 0; i < timeseriesKeyList.size(); i++) {
                        if (i > 0 && !timeseriesKeyExtension.contains(timeseriesKeyList.get(i))) {
                            timeseriesKeyExtension.add(timeseriesKeyList.get(i));
                        }
                    }
                }
            }

            // Check backward compatibility case for shard key extension
            if (!shardKeyExtension.isEmpty() && (annotations == null || Stream.of(annotations).noneMatch(annotation -> "shardKeyExtension".equals(annotation.getName())))) {
                List<Annotation> annotationList = new ArrayList<>();
                String value = shardKeyExtension.stream().map(ModelElement::getName).collect(Collectors.joining(","));
                annotationList.add(new Annotation("shardKeyExtension", value));
                if (annotations != null) {
                    annotationList.addAll(Arrays.asList(annotations));
                }
                annotations = annotationList.toArray(new Annotation[0]);
            }
        }

        // Only a type explicitly declared with category "Struct" is checked here.
        if (struct && hasIdField) {
            errors.add(new DictionaryJsonError("Struct can't have id field at" + name));
        }

        if (annotations != null) {
            // The annotation value is split on commas and each part is looked up as a field name.
            // Null or blank values are skipped, and only the first unknown value is reported.
            Optional<String> invalidField = Stream.of(annotations)
                    .filter(s -> "shardKeyExtension".equals(s.getName()))
                    .map(Annotation::getValue)
                    .filter(Objects::nonNull)
                    .flatMap(v -> Stream.of(v.split(",")))
                    .filter(s -> !s.isBlank())
                    .filter(f -> !fieldMap.containsKey(f))
                    .findFirst();
            invalidField.ifPresent(s -> errors.add(undefinedShardKeyExtension(name, s)));
        }

        // Only an Entity carries the timeseries key extensions and the batch flag; a Struct gets
        // neither.
        Field[] fields = fieldList.toArray(new Field[0]);
        return entity ? new Entity(name, tags, annotations, description, internalDescription, fields,
                timeseriesKeyExtension.toArray(new Field[0]), fromVersion, fromRevision, namespace, batchDictionary) :
                new Struct(name, tags, annotations, description, internalDescription, fields, fromVersion, fromRevision, namespace);
    }

    /**
     * Matches tags with a value after "transpose=", such as "transpose=amount".
     */
    private boolean isTransposeTag(String tag) {
        return tag.startsWith("transpose=");
    }

    /**
     * Looks each name up among this type's own fields, in array order, and appends the matches to
     * the given list. Unknown names are reported as undefined timeseries fields. Inherited fields
     * aren't found here, because supers are linked only later in parse.
     */
    private void extractKeyComponent(String name, Map<String, Field> fieldMap, List<Field> timeseriesKeyList, JsonNode jsonNode, List<DictionaryJsonError> errors) {
        Iterator<JsonNode> timeseriesKeys = jsonNode.elements();
        for (String fieldName : jsonArrayToStringArray(timeseriesKeys)) {
            Field field = fieldMap.get(fieldName);
            if (field == null) {
                errors.add(undefinedTimeseriesField(name, fieldName));
            } else {
                timeseriesKeyList.add(field);
            }
        }
    }

    /**
     * getTags normally strips "=Yes" already, but both spellings are accepted here.
     */
    private boolean isTimeSeriesTag(String tag) {
        return tag.equals("timeSeries") || tag.equals("timeSeries=Yes");
    }

    /**
     * Builds one field from its JSON node and queues it for type resolution. Returns null only
     * when "name" is missing, so the caller skips the entry. Legacy tags are rewritten, and the
     * field is appended to the caller's timeseries or shard extension lists when its tags ask for
     * it.
     */
    private Field parseField(String ownerType, JsonNode fieldNode, List<UnresolvedField> unresolved, List<DictionaryJsonError> errors,
            String backwardCompatibleTimeseriesKey, String backwardCompatibleTransposeField, boolean backwardCompatibleTimeseriesTag,
            List<Field> timeseriesKeyExtension, List<Field> shardKeyExtension) {

        String name = getString(ownerType, fieldNode, "name", true, errors);
        if (name == null) {
            return null;
        }
        // Errors for type, flags and constraints use the qualified "Owner.field" form;
        // description, tags and annotations use the bare field name.
        String reference = ownerType + "." + name;
        String description = getString(name, fieldNode, "description", false, errors);
        String internalDescription = getString(name, fieldNode, "internalDescription", false, errors);
        String[] tags = getTags(name, fieldNode, errors);
        Annotation[] annotations = getAnnotations(name, fieldNode, errors);
        // Mandatory; when missing, the type is null, so the field takes the generic branch below
        // and is later reported as an undefined type.
        String type = getString(reference, fieldNode, "type", true, errors);
        boolean isArray = getBoolean(reference, fieldNode, "isArray", false, errors);
        boolean mandatory = getBoolean(reference, fieldNode, "mandatory", false, errors);

        // A field counts as time-series if it has a timeSeries tag or is the legacy key's first
        // entry, but never when it is named "id".
        boolean timeseriesField = (tags != null && Stream.of(tags).anyMatch(this::isTimeSeriesTag)
                || name.equals(backwardCompatibleTimeseriesKey)) && !"id".equals(name);

        // Convert to list to allow manipulation of backward compatible tags.
        List<String> tagList = tags == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(tags));

        // Special case for id field that should not be treated as a timeSeries field
        if ("id".equals(name)) {
            tagList.remove("timeSeries");
        }

        // Backward compatibility for field declared with transpose parameter
        if (name.equals(backwardCompatibleTransposeField)) {
            tagList.add("transpose");
        }

        // A legacy "timeSeriesKey" tag is removed and marks the field as a timeseries key
        // extension.
        boolean isBackwardExtension = tagList.removeIf(tag -> "timeSeriesKey".equals(tag));

        // Once a time series field has been seen, further timeSeries tags mark timeseries key extensions
        if (backwardCompatibleTimeseriesTag) {
            isBackwardExtension = tagList.removeIf(this::isTimeSeriesTag) || isBackwardExtension;
            // Only the first time-series field in a type keeps the flag. A later field tagged
            // timeSeries loses the tag and becomes an extension instead.
            timeseriesField = false;
        }

        // Adds the tag for a field selected only through the legacy timeseriesKey name, without
        // duplicating it.
        if (timeseriesField && !tagList.contains("timeSeries")) {
            tagList.add("timeSeries");
        }

        boolean isBackwardShardKey = false;
        // The tag is consumed here; parseStructuredType turns the collected fields into a
        // shardKeyExtension annotation for entities.
        if (tagList.contains("shardKeyExtension")) {
            tagList.remove("shardKeyExtension");
            isBackwardShardKey = true;
        }

        // The "internal" and "uniqueKey" booleans are stored as tags, each added at most once.
        boolean internal = getBoolean(reference, fieldNode, "internal", false, errors);
        if (internal && !tagList.contains("internal")) {
            tagList.add("internal");
        }

        boolean uniqueKey = getBoolean(reference, fieldNode, "uniqueKey", false, errors);
        if (uniqueKey && !tagList.contains("uniqueKey")) {
            tagList.add("uniqueKey");
        }

        // An empty tag list becomes null, matching the case where no "tags" array was given.
        tags = tagList.isEmpty() ? null : tagList.toArray(new String[0]);

        int minOccurrences = getInt(reference, fieldNode, "minOccurrences", 0, errors);
        // -1 is the default for maxOccurrences here, just as maxLength below defaults to -1.
        int maxOccurrences = getInt(reference, fieldNode, "maxOccurrences", -1, errors);
        int fromVersion = getInt(reference, fieldNode, "fromVersion", 0, errors);
        int fromRevision = getInt(reference, fieldNode, "fromRevision", 0, errors);

        if (!Field.validName(name) && !name.equals(INVALID_NAME_ALLOWED_FOR_COMPATIBILITY)) {
            errors.add(invalidFieldName(reference));
        }

        // An "id" field must be singular and mandatory.
        if ("id".equals(name) && (isArray || !mandatory)) {
            errors.add(incorrectIdField(reference));
        }

        // minValue and maxValue pass only on a "long" field; decimals have their own bound
        // attributes.
        if (!"long".equals(type)) {
            if (hasField(fieldNode, "minValue") || hasField(fieldNode, "maxValue")) {
                errors.add(fieldCombinationNotAllowed(reference,
                        "minValue and maxValue can only be used for long or decimal."));
            }
        }
        if (!"decimal".equals(type)) {
            if (hasField(fieldNode, "minDecimalValue") || hasField(fieldNode, "maxDecimalValue")) {
                errors.add(fieldCombinationNotAllowed(reference,
                        "minDecimalValue and maxDecimalValue can only be used for decimal."));
            }
            if (hasField(fieldNode, "precision") || hasField(fieldNode, "scale")) {
                errors.add(fieldCombinationNotAllowed(reference,
                        "precision and scale can only be used for decimal."));
            }
        }

        Field field;
        if ("string".equals(type)) {
            // Array variants take occurrence limits, and singular variants take the mandatory flag
            // instead. The same split applies in every branch below.
            int minLength = getInt(reference, fieldNode, "minLength", 0, errors);
            int maxLength = getInt(reference, fieldNode, "maxLength", -1, errors);
            field = isArray ? new StringArrayField(tags, annotations, description, internalDescription, name, minLength, maxLength,
                    minOccurrences, maxOccurrences, fromVersion, fromRevision) :
                    new StringField(tags, annotations, description, internalDescription, name, minLength, maxLength, mandatory, fromVersion, fromRevision);
            unresolved.add(new UnresolvedField(field, type));
        } else if ("long".equals(type)) {
            // Unset bounds default to the full long range.
            long minValue = getLong(reference, fieldNode, "minValue", Long.MIN_VALUE, errors);
            long maxValue = getLong(reference, fieldNode, "maxValue", Long.MAX_VALUE, errors);
            field = isArray ? new LongArrayField(tags, annotations, description, internalDescription, name, minValue, maxValue, minOccurrences, maxOccurrences, fromVersion, fromRevision) :
                    new LongField(tags, annotations, description, internalDescription, name, minValue, maxValue, mandatory, fromVersion, fromRevision);
            unresolved.add(new UnresolvedField(field, type));
        } else if ("decimal".equals(type)) {
            N6Decimal128 minDecimalValue = getDecimal(reference, fieldNode, "minDecimalValue", DecimalConstraintField.DEFAULT_MIN_VALUE, errors);
            N6Decimal128 maxDecimalValue = getDecimal(reference, fieldNode, "maxDecimalValue", DecimalConstraintField.DEFAULT_MAX_VALUE, errors);
            // Integer.MIN_VALUE marks an unset precision or scale, and the checks run only when
            // precision is positive. Precision 40 fails the first check; precision 10 with scale
            // 12, or with no scale at all (still MIN_VALUE), fails the second.
            int precision = getInt(reference, fieldNode, "precision", Integer.MIN_VALUE, errors);
            int scale = getInt(reference, fieldNode, "scale", Integer.MIN_VALUE, errors);
            if (precision > 0) {
                if (precision > 34) {
                    errors.add(fieldCombinationNotAllowed(reference,
                            "Precision must be between 0 and 34 (inclusive)."));
                }
                if (scale < 0 || scale > precision) {
                    errors.add(fieldCombinationNotAllowed(reference,
                            "Scale must be between 0 and " + precision + " (inclusive)."));
                }
            }
            field = isArray ? new DecimalArrayField(tags, annotations, description, internalDescription, name, minDecimalValue, maxDecimalValue, minOccurrences, maxOccurrences, precision, scale, fromVersion, fromRevision) :
                    new DecimalField(tags, annotations, description, internalDescription, name, minDecimalValue, maxDecimalValue, precision, scale, mandatory, fromVersion, fromRevision);
            unresolved.add(new UnresolvedField(field, type));
        } else {
            // In this branch occurrence limits are allowed only on arrays; the string, long and
            // decimal branches don't check this.
            if (!isArray && (hasField(fieldNode, "minOccurrences") || hasField(fieldNode, "maxOccurrences"))) {
                errors.add(fieldCombinationNotAllowed(reference,
                        "minOccurrences and maxOccurrences can only be used together with Array."));
            }
            field = isArray ? new ArrayField(tags, annotations, description, internalDescription, name, minOccurrences,
                    maxOccurrences, fromVersion, fromRevision) :
                    new SingularField(tags, annotations, description, internalDescription, name, mandatory, fromVersion, fromRevision);
            unresolved.add(new UnresolvedField(field, type));
        }
        // Added even if the caller later drops the field as a duplicate, because the duplicate
        // check happens after this method returns.
        if (isBackwardExtension) {
            timeseriesKeyExtension.add(field);
        }
        if (isBackwardShardKey) {
            shardKeyExtension.add(field);
        }
        return field;
    }

    /**
     * Jackson returns a NullNode for an explicit JSON null, so such an attribute still counts as
     * present.
     */
    private boolean hasField(JsonNode node, String fieldName) {
        return node.get(fieldName) != null;
    }

    /**
     * Prefers the "constants" array, whose entries each carry a name and an optional description.
     * Only when it is absent or not an array does it fall back to the legacy "values" list, whose
     * entries get "" as their description. The LinkedHashMap keeps declaration order, and a
     * repeated constant name keeps its first position but takes the later description.
     */
    private EnumType parseEnum(String name, JsonNode typeNode, String[] tags, Annotation[] annotations, String description, String internalDescription,
            List<DictionaryJsonError> errors, int fromVersion, int fromRevision) {
        // Use new constants
        JsonNode enumValuesNode = expectArray(name, typeNode, "constants", errors);
        LinkedHashMap<String, String> valueMap = new LinkedHashMap<>();
        if (enumValuesNode != null) {
            Iterator<JsonNode> elements = enumValuesNode.elements();
            while (elements.hasNext()) {
                JsonNode valueNode = elements.next();
                String value = getString(name, valueNode, "name", true, errors);
                String valueDescription = getString(name, valueNode, "description", false, errors);
                valueMap.put(value, valueDescription);
            }
        } else {
            // Fallback to legacy values
            JsonNode legacyValuesNode = expectArray(name, typeNode, "values", errors);
            if (legacyValuesNode != null) {
                String[] strings = jsonArrayToStringArray(legacyValuesNode.elements());
                for (String value : strings) {
                    valueMap.put(value, "");
                }
            }
        }
        return new EnumType(name, tags, annotations, description, internalDescription, valueMap, fromVersion, fromRevision);
    }

    /**
     * An absent tags array gives null, while an empty one gives an empty array. Suffixes "=Yes"
     * and "=true" are stripped, and the LinkedHashSet removes the resulting duplicates while
     * keeping first-seen order, so ["indexed=true","indexed"] becomes ["indexed"].
     */
    private String[] getTags(String reference, JsonNode node, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = expectArray(reference, node, "tags", errors);
        if (jsonNode != null) {
            // Reformat tags (e.g. timeSeries=Yes -> timeSeries, indexed=true -> indexed)
            String[] tags = jsonArrayToStringArray(jsonNode.elements());
            Set<String> result = new LinkedHashSet<>();
            for (String tag : tags) {
                if (tag.endsWith(YES)) {
                    tag = tag.substring(0, tag.length() - YES.length());
                } else if (tag.endsWith(TRUE)) {
                    tag = tag.substring(0, tag.length() - TRUE.length());
                }
                result.add(tag);
            }
            return result.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Both "name" and "value" are mandatory. A missing one is reported, yet the annotation is
     * still added with null in its place so that other errors keep being collected.
     */
    private Annotation[] getAnnotations(String reference, JsonNode node, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = expectArray(reference, node, "annotations", errors);
        if (jsonNode != null) {
            Iterator<JsonNode> elements = jsonNode.elements();
            List<Annotation> values = new ArrayList<>();
            while (elements.hasNext()) {
                JsonNode annotationNode = elements.next();
                String name = getString(reference, annotationNode, "name", true, errors);
                String value = getString(reference, annotationNode, "value", true, errors);
                values.add(new Annotation(name, value));
            }
            return values.toArray(new Annotation[0]);

        } else {
            return null;
        }
    }

    /**
     * Uses Jackson's asText on every element, so a number such as 5 becomes "5".
     */
    private String[] jsonArrayToStringArray(Iterator<JsonNode> elements) {
        List<String> values = new ArrayList<>();
        while (elements.hasNext()) {
            JsonNode element = elements.next();
            values.add(element.asText());
        }
        return values.toArray(new String[0]);
    }

    /**
     * A missing mandatory value is reported and gives null. A value of the wrong JSON type is
     * reported, but its text form is still returned so parsing can go on.
     */
    private String getString(String reference, JsonNode node, String name, boolean mandatory, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = node.get(name);
        if (mandatory && jsonNode == null) {
            errors.add(missingJsonField(reference, name));
            return null;
        }
        if (jsonNode != null && !jsonNode.isTextual()) {
            errors.add(incorrectJsonType(reference + "." + name, JsonNodeType.STRING, jsonNode));
        }
        return jsonNode == null ? null : jsonNode.asText();
    }

    /**
     * A null defaultValue makes the attribute mandatory; when missing, the error is recorded and
     * -1 is returned as a placeholder. A non-numeric value is reported, yet Jackson's asInt
     * conversion is still returned.
     */
    private int getInt(String reference, JsonNode node, String name, Integer defaultValue, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = node.get(name);
        if (jsonNode == null) {
            if (defaultValue == null) {
                errors.add(missingJsonField(reference, name));
                return -1;
            } else {
                return defaultValue;
            }
        }
        if (!jsonNode.isNumber()) {
            errors.add(incorrectJsonType(reference + "." + name, JsonNodeType.NUMBER, jsonNode));
        }
        return jsonNode.asInt();
    }

    /**
     * Same contract as getInt, with the type check done in getJsonNode.
     */
    private long getLong(String reference, JsonNode node, String name, Long defaultValue, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = getJsonNode(reference, node, name, errors);
        if (jsonNode == null) {
            if (defaultValue == null) {
                errors.add(missingJsonField(reference, name));
                return -1;
            } else {
                return defaultValue;
            }
        }
        return jsonNode.asLong();
    }

    /**
     * Callers in this class always pass a default, so the missing-value placeholder branch is
     * reached only with a null default. A present numeric value is converted through its exact
     * BigDecimal text.
     */
    private N6Decimal128 getDecimal(String reference, JsonNode node, String name, N6Decimal128 defaultValue,
            List<DictionaryJsonError> errors) {
        JsonNode jsonNode = getJsonNode(reference, node, name, errors);
        if (jsonNode == null) {
            if (defaultValue == null) {
                errors.add(missingJsonField(reference, name));
                return N6Decimal128Utils.fromString("-1.0d");
            } else {
                return defaultValue;
            }
        }
        // Bounds are read as exact decimals, so all significant digits are kept.
        return N6Decimal128Utils.fromString(jsonNode.decimalValue().toString());
    }

    /**
     * Shared by getLong and getDecimal: returns the node unchanged and only records an error when
     * it is present but not a number.
     */
    private static JsonNode getJsonNode(String reference, JsonNode node, String name,
            List<DictionaryJsonError> errors) {
        JsonNode jsonNode = node.get(name);
        if (jsonNode != null && !jsonNode.isNumber()) {
            errors.add(incorrectJsonType(reference + "." + name, JsonNodeType.NUMBER, jsonNode));
        }
        return jsonNode;
    }

    /**
     * A non-boolean value is reported, and Jackson's asBoolean conversion is still applied, with
     * defaultValue as its fallback.
     */
    private boolean getBoolean(String reference, JsonNode node, String name, boolean defaultValue, List<DictionaryJsonError> errors) {
        JsonNode jsonNode = node.get(name);
        if (jsonNode != null && !jsonNode.isBoolean()) {
            errors.add(incorrectJsonType(reference + "." + name, JsonNodeType.BOOLEAN, jsonNode));
        }
        return jsonNode == null ? defaultValue : jsonNode.asBoolean(defaultValue);
    }

    /**
     * An absent attribute gives null without an error. A present non-array is reported and also
     * gives null, so callers treat both cases as "not given".
     */
    private ArrayNode expectArray(String reference, JsonNode jsonNode, String field, List<DictionaryJsonError> errors) {
        JsonNode arrayNode = jsonNode.get(field);
        if (arrayNode != null && !arrayNode.isArray()) {
            errors.add(incorrectJsonType(reference + "." + field, JsonNodeType.ARRAY, arrayNode));
            return null;
        }
        return (ArrayNode) arrayNode;
    }

    /**
     * Pairs a field with the type name it declared until parse can look that name up after all
     * types are registered.
     */
    private static class UnresolvedField {
        private final Field field;
        private final String typeName;

        UnresolvedField(Field field, String typeName) {
            this.field = field;
            this.typeName = typeName;
        }

        Field getField() {
            return field;
        }

        String getTypeName() {
            return typeName;
        }
    }

    /**
     * Pairs a structured type with the name in its "extends" attribute until parse links it to the
     * super type.
     */
    private static class UnresolvedSupers {
        private final StructuredType child;
        private final String typeName;

        public UnresolvedSupers(StructuredType child, String typeName) {
            this.child = child;
            this.typeName = typeName;
        }

        public StructuredType getChild() {
            return child;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}
