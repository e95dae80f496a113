/*
 * Built-in scalar types, each only a name and a TypeCategory with no tags, annotations or
 * descriptions, and with version and revision 0.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.HashMap;
import java.util.Map;

public class PrimitiveType extends Type {

    private final TypeCategory typeCategory;

    public PrimitiveType(String name, String[] tags, Annotation[] annotations, String description, String internalDescription, TypeCategory typeCategory) {
        super(name, tags, annotations, description, internalDescription, 0, 0);
        this.typeCategory = typeCategory;
    }

    public TypeCategory getTypeCategory() {
        return typeCategory;
    }

    /**
     * Returns a fresh map on each call holding six types keyed by their dictionary names, such as
     * string and dateTime. Callers may change the map without affecting other callers.
     */
    public static Map<String, Type> createPrimitiveTypeMap() {
        Map<String, Type> map = new HashMap<>();
        add(map, "string", TypeCategory.String);
        add(map, "boolean", TypeCategory.Boolean);
        add(map, "decimal", TypeCategory.Decimal);
        add(map, "long", TypeCategory.Long);
        add(map, "date", TypeCategory.Date);
        add(map, "dateTime", TypeCategory.DateTime);
        return map;
    }

    private static void add(Map<String, Type> primitiveTypeMap, String name, TypeCategory typeCategory) {
        primitiveTypeMap.put(name, new PrimitiveType(name, null, null, null, null,  typeCategory));
    }

}
