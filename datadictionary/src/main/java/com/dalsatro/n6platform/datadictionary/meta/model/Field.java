/*
 * Base for all dictionary fields, holding the array flag, the version and revision the field
 * appears from, and boolean roles read once from its tags at construction. The field's Type is set
 * later through resolve, exactly once, and getType throws until then, so fields must be resolved
 * before their types are read. Subclasses override isMandatory and resolve to add their own rules.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.regex.Pattern;

/**
 * Representation of a Dictionary field.
 * Concrete types of fields, depending on their datatype are represented by subclasses.
 * @see SingularField
 */
public abstract class Field extends ModelElement {
    public static final String ID_FIELD_NAME = "id";
    public static final String TIMESERIES = "timeSeries";
    public static final String MATCH_IDENTIFIER = "matchIdentifier";
    public static final String RETENTION = "retention";
    public static final String TRANSPOSE = "transpose";
    public static final String PIVOTIZE = "pivotize";
    public static final String PIVOT_KEY = "pivotKey";
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENT_NAME = "attachmentName";
    public static final String ATTACHMENT_MIME_TYPE = "attachmentMimetype";
    public static final String INTERNAL = "internal";
    public static final String UNIQUE_KEY = "uniqueKey";
    public static final String FIELD_NAME_REGEXP = "^[a-z][a-zA-Z0-9_]*$";
    /**
     * A field name must start with a lowercase letter followed by letters, digits or underscores:
     * orderId and qty_2 match, while OrderId and 2qty do not.
     */
    public static final Pattern FIELD__NAME_PATTERN = Pattern.compile(FIELD_NAME_REGEXP);

    private final boolean isArray;
    private final int fromVersion;
    private final int fromRevision;
    private final boolean matchIdentifier;
    private final boolean retention;
    private final boolean transpose;
    private final boolean pivotize;
    private final boolean pivotKey;
    private final boolean attachment;
    private final boolean attachmentName;
    private final boolean attachmentMimeType;
    private final boolean internal;
    protected final boolean timeSeries;
    private final boolean uniqueKey;
    /**
     * Null until resolve is called; it is the only non-final state of a field.
     */
    private Type type;

    public Field(String[] tags, Annotation[] annotations,
                 String description, String internalDescription,
                 String name, boolean isArray,
                 int fromVersion, int fromRevision) {
        super(name, tags, annotations, description, internalDescription);
        this.isArray = isArray;
        this.fromVersion = fromVersion;
        this.fromRevision = fromRevision;

        // Each role flag is a tag lookup taken once here, so changing the tags array later does
        // not update these flags.
        matchIdentifier = hasTag(MATCH_IDENTIFIER);
        retention = hasTag(RETENTION);
        transpose = hasTag(TRANSPOSE);
        pivotize = hasTag(PIVOTIZE);
        pivotKey = hasTag(PIVOT_KEY);
        attachment = hasTag(ATTACHMENT);
        attachmentName = hasTag(ATTACHMENT_NAME);
        attachmentMimeType = hasTag(ATTACHMENT_MIME_TYPE);
        internal = hasTag(INTERNAL);
        this.timeSeries = hasTag(TIMESERIES);
        this.uniqueKey = hasTag(UNIQUE_KEY);
    }

    public void resolve(Type type) {
        // A second call throws even with the same type, so each field is bound only once.
        if (this.type != null) {
            throw new RuntimeException("Already resolved");
        }
        this.type = type;
    }

    public Type getType() {
        if (type == null) {
            throw new RuntimeException("Not yet resolved");
        }
        return type;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isId() {
        // Based on the name alone, not on a tag: any field named exactly id counts, whatever its
        // class.
        return ID_FIELD_NAME.equals(name);
    }

    public int getFromVersion() {
        return fromVersion;
    }

    public int getFromRevision() {
        return fromRevision;
    }

    public boolean isMatchIdentifier() {
        return matchIdentifier;
    }

    public boolean isRetention() {
        return retention;
    }

    public boolean isTranspose() {
        return transpose;
    }

    public boolean isPivotize() {
        return pivotize;
    }

    public boolean isPivotKey() {
        return pivotKey;
    }

    public boolean isUniqueKey() {
        return uniqueKey;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public boolean isAttachmentName() {
        return attachmentName;
    }

    public boolean isAttachmentMimeType() {
        return attachmentMimeType;
    }

    public boolean isTimeSeries() {
        return timeSeries;
    }

    /**
     * Base fields are never mandatory; SingularField returns its own flag, and ArrayField requires
     * minOccurrences above zero.
     */
    public boolean isMandatory() {
        return false;
    }

    public static boolean validName(String text) {
        // A null text throws NullPointerException from the matcher.
        return FIELD__NAME_PATTERN.matcher(text).matches();
    }

    public boolean isSynthetic() {
        return false;
    }
}
