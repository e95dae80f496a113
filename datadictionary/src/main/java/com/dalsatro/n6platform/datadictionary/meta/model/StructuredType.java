/*
 * Holds the metadata of a structured type: its declared fields indexed by name, its namespace, an
 * optional supertype and a batched flag derived after resolution. Field lookups check the declared
 * fields first, then the shared special fields, and getExtendedField continues up the supertype
 * chain. resolveSuper and resolved must run after construction; until resolved runs, isBatched
 * reports false. getEmbeddedField follows a dotted path through nested structured field types and
 * returns the last field reached.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.instance.model.InvalidFieldValueException;
import com.dalsatro.n6platform.datadictionary.instance.model.SpecialFields;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base class for meta-data representations of structured types in the data dictionary.
 */
public abstract class StructuredType extends Type {
    
    /**
     * The regular expression that follows Java naming convention and matches legitimate class names.
     */
    public static final String TYPE_NAME_REGEXP = "^[A-Z][a-zA-Z0-9_]*$";
    
    /**
     * The pattern that matches the {@link #TYPE_NAME_REGEXP}.
     */
    public static final Pattern TYPE_NAME_PATTERN = Pattern.compile(TYPE_NAME_REGEXP);
    
    /**
     * Batched entities have a field named {@code batchRun} whose type is the {@code BatchRun} entity.
     */
    public static final String BATCH_RUN_FIELD_NAME = "batchRun";

    /**
     * Declared fields in the order given; getFields returns this array itself, and it is the
     * source scanned for mandatory fields.
     */
    private final Field[] fields;
    private StructuredType superType;
    /**
     * Built from fields in the constructor; Collectors.toMap throws IllegalStateException if two
     * fields share a name.
     */
    private final Map<String, Field> fieldMap;
    private final String namespace;

    /**
     * Set only by resolved(), so it stays false until that call.
     */
    private boolean hasBatchRunEntityField;
    
    /**
     * Computed on the first getMandatoryFields call and reused afterwards.
     */
    private Field[] mandatoryFields;
    
    /**
     * Construct a new StructuredType instance.
     */
    protected StructuredType(String name, String[] tags, Annotation[] annotations, 
            String description, String internalDescription, Field[] fields, 
            int fromVersion, int fromRevision, String namespace, boolean batchDictionary) {
        super(name, tags, annotations, description, internalDescription, 
                fromVersion, fromRevision, batchDictionary);
        this.fields = fields;
        this.fieldMap = Arrays.stream(fields)
                .collect(Collectors.toMap(ModelElement::getName, Function.identity()));
        this.namespace = namespace;
    }

    /**
     * Construct a new StructuredType instance.
     */
    protected StructuredType(String name, String[] tags, Annotation[] annotations, 
            String description, String internalDescription, Field[] fields, 
            int fromVersion, int fromRevision, String namespace) {
        this(name, tags, annotations, description, internalDescription, fields, 
                fromVersion, fromRevision, namespace, false);
    }

    @Override
    public void resolved() {
        // The field's type must be known here: the type counts as batched only when it has a field
        // named batchRun whose type is both the BatchRun type of a batch dictionary and an entity.
        Field f = fieldMap.get(BATCH_RUN_FIELD_NAME);
        hasBatchRunEntityField = (f != null) && f.getType().isBatchRun() && f.getType().isEntity();
    }
    
    public Field[] getFields() {
        return fields;
    }

    public Field getField(String name) {
        Field f = fieldMap.get(name);
        // A declared field hides a special field with the same name.
        return f != null ? f : SpecialFields.fields().get(name);
    }

    public boolean hasField(String name) {
        return fieldMap.containsKey(name) || SpecialFields.fields().containsKey(name);
    }
    
    public Field getExtendedField(String name) {
        Field f = getField(name);
        // This type's own and special fields are searched before recursing into the supertype, so
        // the nearest definition wins.
        return (f == null && superType != null) ? superType.getExtendedField(name) : f;
    }

    public void resolveSuper(StructuredType superType) {
        // Passing null leaves the supertype unset, so this check does not block a later call.
        if (this.superType != null) {
            throw new RuntimeException("Already resolved");
        }
        
        this.superType = superType;
    }

    public StructuredType getSuperType() {
        return superType;
    }

    public Field[] getMandatoryFields() {
        // An empty result is a non-null array, so a type with no mandatory fields is also filtered
        // only once.
        if (mandatoryFields == null) {
            mandatoryFields = Arrays.stream(fields)
                    .filter(Field::isMandatory).toArray(Field[]::new);
        }
        return mandatoryFields;
    }
    
    /**
     * Looks only at the fields declared directly on the type argument, not at this instance or any
     * supertype, and returns any attachment-name field found or null.
     */
    public Field getAttachmentNameField(StructuredType type) {        
        return Stream.of(type.getFields())
                .filter(Field::isAttachmentName)
                .findAny()
                .orElse(null);        
    }
    
    public static boolean validName(String str) {
        return TYPE_NAME_PATTERN.matcher(str).matches(); 
    }
    
    public boolean isBatched() {
        return hasBatchRunEntityField;
    }
    
    public String getNamespace() {
        return namespace;
    }

    public Field getEmbeddedField(String keys) {
        if (keys == null) {
            return null;
        }
        // Splits on literal dots, e.g. "address.city" becomes ["address", "city"].
        return getEmbeddedField(Arrays.asList(keys.split("\\.")));
    }

    public Field getEmbeddedField(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // For ["address", "city"], address is looked up on this type; if its type is structured
        // the walk moves into it, city is looked up there and returned. A non-structured type
        // before the last key throws InvalidFieldValueException; a missing field or a null type
        // yields null.
        Field field = null;
        StructuredType curr = this;
        Iterator<String> itr = keys.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            field = curr.getField(key);
            if (field == null) {
                return null;
            }
            Type type = field.getType();
            if (type instanceof StructuredType) {
                curr = (StructuredType) type;
            } else {
                if (type == null) {
                    return null;
                }
                if (itr.hasNext()) {
                    throw new InvalidFieldValueException(String.format(
                            "At key %s, the value is not a StructureType (%s)", key, type.name));
                }
            }
        }
        return field;
    }
    
    /**
     * Joins namespace and name with a dot, e.g. namespace "sales" and name "Order" give
     * "sales.Order"; toString returns the same text.
     */
    public String getFullyQualifiedName() {
        return namespace + "." + name;    
    }
    
    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
    
}
