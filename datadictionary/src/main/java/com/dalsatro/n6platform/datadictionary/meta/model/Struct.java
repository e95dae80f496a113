/*
 * Structured type with no entity-specific roles; it passes its arguments to StructuredType without
 * the batch flag that Entity supplies, and reports TypeCategory.Struct, which Dictionary's error
 * messages name when a lookup finds another category.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

/**
 * Representation of a Dictionary Struct.
 */
public class Struct extends StructuredType {

    public Struct(
            String name,
            String[] tags,
            Annotation[] annotations,
            String description,
            String internalDescription,
            Field[] fields,
            int fromVersion,
            int fromRevision,
            String namespace) {
        super(name, tags, annotations, description, internalDescription, fields, fromVersion, fromRevision, namespace);
    }

    @Override
    public TypeCategory getTypeCategory() {
        return TypeCategory.Struct;
    }

}
