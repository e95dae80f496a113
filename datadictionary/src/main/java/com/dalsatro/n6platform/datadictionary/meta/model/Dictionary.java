/*
 * Holds a parsed data dictionary: its types, namespace, version and revision, and flags derived
 * once at construction from tags and from which types exist. The constructor indexes every type by
 * exact name and by lower-cased name. getType, getEntity and getStruct consult the exact map first
 * and use the lower-cased map in different cases. All fields are final and set only in the
 * constructor.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of a Data Dictionary, consisting of {@link Struct}s and {@link Entity}s
 * with associated Tags from the Data Dictionary Taxonomy.
 */
public class Dictionary extends ModelElement {

    public static final String CONFIDENTIAL_TAG = "confidential";
    public static final String CATALOGUE_TAG = "catalogue";
    private final String[] taxonomy;
    private final String namespace;
    private final int version;
    private final int revision;
    /**
     * Exact-name index; if two types share a name, the later one in the array wins.
     */
    private final Map<String, Type> typeMap;
    /**
     * Keys are lower-cased names, so names that differ only in case collide and the last one in
     * the array is kept.
     */
    private final Map<String, Type> typeMapCaseInsensitive;

    private final Type[] types;
    private final int requiredMetaVersion;
    private final boolean confidential;
    private final boolean catalogue;
    private final boolean batched;

    public static final int CURRENT_META_VERSION = 1;

    public Dictionary(
            String[] taxonomy,
            String name,
            String[] tags,
            Annotation[] annotations,
            String description,
            String internalDescription,
            String namespace,
            int version,
            int revision,
            Type[] types) {
        // A dictionary built without an explicit meta version is taken to require the current one,
        // 1.
        this(taxonomy, name, tags, annotations, description, internalDescription, namespace, version, revision, types, CURRENT_META_VERSION);
    }

    public Dictionary(
            String[] taxonomy,
            String name,
            String[] tags,
            Annotation[] annotations,
            String description,
            String internalDescription,
            String namespace,
            int version,
            int revision,
            Type[] types,
            int requiredMetaVersion) {
        super(name, tags, annotations, description, internalDescription);
        this.taxonomy = taxonomy;
        this.namespace = namespace;
        this.version = version;
        this.revision = revision;
        this.types = types;
        this.requiredMetaVersion = requiredMetaVersion;
        this.typeMap = new HashMap<>();
        this.typeMapCaseInsensitive = new HashMap<>();
        // types must be non-null and every type must have a non-null name, or indexing throws
        // NullPointerException.
        for (Type type : types) {
            typeMap.put(type.getName(), type);
            typeMapCaseInsensitive.put(type.getName().toLowerCase(), type);
        }
        confidential = hasTag(CONFIDENTIAL_TAG);
        catalogue = hasTag(CATALOGUE_TAG);
        // Batched only when types named exactly Batch and BatchRun both exist and both are
        // entities; the case-insensitive map is not consulted here.
        batched = typeMap.containsKey("Batch") && typeMap.get("Batch").isEntity()
                && typeMap.containsKey("BatchRun") && typeMap.get("BatchRun").isEntity();
    }

    public String getNamespace() {
        return namespace;
    }

    public int getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public Type[] getTypes() {
        return types;
    }

    public Type getType(String name) {
        if (name == null) {
            return null;
        }
        // Example: for a type named Trade, getType("trade") misses the exact map and finds the
        // type through typeMapCaseInsensitive.
        Type type = typeMap.get(name);
        if (type == null) {
            type = typeMapCaseInsensitive.get(name.toLowerCase());
        }

        return type;
    }


    public Entity getEntity(String name) {
        if (name == null) {
            return null;
        }
        Type type = typeMap.get(name);
        // The case-insensitive map is consulted only when the exact name matches a non-Entity
        // type; an exact miss returns null at once, so getEntity("trade") returns null for an
        // entity named Trade, unlike getType.
        if (type == null || type instanceof Entity) {
            return (Entity) type;
        } else {
            type = typeMapCaseInsensitive.get(name.toLowerCase());
            if (type == null || type instanceof Entity) {
                return (Entity) type;
            } else {
                throw new IllegalArgumentException(name + " is not of Entity type, but instead " + type.getTypeCategory() + " type");
            }
        }
    }

    public Struct getStruct(String name) {
        if (name == null) {
            return null;
        }
        Type type = typeMap.get(name);
        // Same lookup order as getEntity: the lower-cased map is used only after an exact match of
        // another category, and IllegalArgumentException is thrown if that result is also not a
        // Struct.
        if (type == null || type instanceof Struct) {
            return (Struct) type;
        } else {
            type = typeMapCaseInsensitive.get(name.toLowerCase());
            if (type == null || type instanceof Struct) {
                return (Struct) type;
            } else {
                throw new IllegalArgumentException(name + " is not of Struct type, but instead " + type.getTypeCategory() + " type");
            }
        }
    }

    public String[] getTaxonomy() {
        return taxonomy;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public boolean isCatalogue() {
        return catalogue;
    }

    public Entity[] getEntities() {
        // Builds a new array on every call and keeps the entities in their order within types.
        return Arrays.stream(types).filter(t -> t instanceof Entity).map(t -> (Entity) t).toArray(Entity[]::new);
    }

    public int getRequiresMetaVersion() {
        return requiredMetaVersion;
    }

    /**
     * Identifies the dictionary by its namespace only.
     */
    public String toString() {
        return namespace;
    }

    public boolean isBatched() {
        return batched;
    }
}
