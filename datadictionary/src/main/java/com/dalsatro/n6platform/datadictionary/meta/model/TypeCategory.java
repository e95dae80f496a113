/*
 * Lists the kinds of dictionary type; the two sets below split all nine constants, so each one is
 * either primitive or structured.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.EnumSet;

public enum TypeCategory {
    Entity,
    Struct,
    Boolean,
    String,
    Long,
    Decimal,
    Date,
    DateTime,
    Enum;
    
    /**
     * Seven primitive categories here plus two structured ones cover every constant exactly once.
     */
    static final EnumSet<TypeCategory> primitiveTypes = EnumSet.of(Boolean, String, Enum, Long, Decimal, Date, DateTime);
    static final EnumSet<TypeCategory> structuredTypes = EnumSet.of(Entity, Struct);

    public boolean isPrimitive() {
        return primitiveTypes.contains(this);
    }

    public boolean isStructured() {
        return structuredTypes.contains(this);
    }
}
