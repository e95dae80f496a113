/*
 * Base metadata for every dictionary type: it records the version and revision a type appears
 * from, and whether it belongs to a batch dictionary. The entity, struct and structured checks all
 * delegate to the subclass's getTypeCategory, and resolved is a hook that subclasses may override.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public abstract class Type extends ModelElement {
    
    private final int fromVersion;
    private final int fromRevision;
    /**
     * Read by isBatch and isBatchRun: a type named Batch or BatchRun counts as such only inside a
     * batch dictionary.
     */
    private final boolean batchDictionary;
    
    public static final String BATCH_RUN = "BatchRun";
    public static final String BATCH = "Batch";

    public Type(String name, String[] tags, Annotation[] annotations, String description,
            String internalDescription, int fromVersion, int fromRevision, boolean batchDictionary) {
        super(name, tags, annotations, description, internalDescription);
        this.fromVersion = fromVersion;
        this.fromRevision = fromRevision;
        this.batchDictionary = batchDictionary;
    }
    
    public Type(String name, String[] tags, Annotation[] annotations, String description,
            String internalDescription, int fromVersion, int fromRevision) {
        // Defaults to a non-batch dictionary, so isBatch and isBatchRun return false.
        this(name, tags, annotations, description, internalDescription, fromVersion, fromRevision, false);
    }
    
    public boolean isBatch() {
        return batchDictionary && Type.BATCH.equals(name);
    }

    public boolean isBatchRun() {
        return batchDictionary && Type.BATCH_RUN.equals(name);
    }
    
    public abstract TypeCategory getTypeCategory();

    public int getFromVersion() {
        return fromVersion;
    }

    public int getFromRevision() {
        return fromRevision;
    }
    
    public boolean isEntity() {
        return getTypeCategory() == TypeCategory.Entity;
    }
    
    public boolean isStruct() {
        return getTypeCategory() == TypeCategory.Struct;
    }
    
    public boolean isStructured() {
        return isEntity() || isStruct();
    }
    
    /**
     * No-op by default; StructuredType overrides it to compute its batched flag.
     */
    public void resolved() {
        // do nothing
    }
}
