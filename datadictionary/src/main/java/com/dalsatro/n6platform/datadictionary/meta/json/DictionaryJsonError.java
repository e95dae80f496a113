/*
 * Carries one human-readable message describing a problem found while reading a dictionary JSON
 * definition. The static factories build the wording for each kind of problem from a context path,
 * the offending name or value and, where relevant, the expected form. The message is fixed at
 * construction and exposed only through getMessage.
 */
package com.dalsatro.n6platform.datadictionary.meta.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

public class DictionaryJsonError {
    private final String message;

    public DictionaryJsonError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message puts required before supported even though the parameters come in the opposite
     * order, so (2, 3) gives Required: 3, supported: 2.
     */
    public static DictionaryJsonError unsupportedMetaVersion(int supported, int required) {
        return new DictionaryJsonError("Unsupported dictionary meta version. Required: " + required + ", supported: " + supported);
    }

    /**
     * got appears twice, as its JSON text and as its lowercased node type. Expecting STRING and
     * getting 5 gives Expected string, got number.
     */
    public static DictionaryJsonError incorrectJsonType(String context, JsonNodeType expected, JsonNode got) {
        return new DictionaryJsonError("Incorrect JSON value " + got.toString() + " at " + context + ". Expected " + expected.toString().toLowerCase() + ", got " + got.getNodeType().toString().toLowerCase() + ".");
    }

    /**
     * context and the duplicate name are joined with a dot, like a path.
     */
    public static DictionaryJsonError duplicateDefinition(String context, String duplicate) {
        return new DictionaryJsonError("Duplicate definition for " + context + "." + duplicate + ".");
    }

    public static DictionaryJsonError undefinedType(String context, String type) {
        return new DictionaryJsonError("Field type '" + type + "' does not exist at " + context);
    }

    public static DictionaryJsonError undefinedSuper(String context, String type) {
        return new DictionaryJsonError("Super type '" + type + "' does not exist at " + context);
    }

    public static DictionaryJsonError undefinedTimeseriesField(String context, String field) {
        return new DictionaryJsonError("TimeseriesKey field '" + field + "' does not exist at " + context + ".");
    }

    public static DictionaryJsonError undefinedShardKeyExtension(String context, String field) {
        return new DictionaryJsonError("ShardKeyExtension field '" + field + "' does not exist at " + context + ".");
    }

    public static DictionaryJsonError missingJsonField(String context, String field) {
        return new DictionaryJsonError("Required JSON field missing at " + context + "." + field + ".");
    }

    public static DictionaryJsonError incorrectIdField(String context) {
        return new DictionaryJsonError("Id field must be mandatory non-array at " + context + ".");
    }

    /**
     * Here context is the offending field name itself; the pattern is only message text, and no
     * matching is done in this class.
     */
    public static DictionaryJsonError invalidFieldName(String context) {
        return new DictionaryJsonError("Invalid field name '" + context + "'. Field names must match ^[a-z][a-zA-Z0-9_]*$.");
    }

    public static DictionaryJsonError invalidTypeName(String type) {
        return new DictionaryJsonError("Invalid type name '" + type + "'. Type names must match ^[A-Z][a-zA-Z0-9_]*$.");
    }

    /**
     * details is appended directly after the colon, with no space between them.
     */
    public static DictionaryJsonError fieldCombinationNotAllowed(String reference, String details) {
        return new DictionaryJsonError("Field combination not allowed at " + reference + ":" + details);
    }

    public static DictionaryJsonError extendStruct(String type, String superType) {
        return new DictionaryJsonError("Type '" + type + "' extends from '" + superType + "' which is not an entity. Extends is only allowed for entities.");
    }
}
