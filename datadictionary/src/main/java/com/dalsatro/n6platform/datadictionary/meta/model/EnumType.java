/*
 * Enumeration type whose constants map each value to its description; the value list is copied
 * once from the map's keys, in the map's iteration order.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.ArrayList;
import java.util.Map;

public class EnumType extends Type {

    private final Map<String, String> enumConstants;
    private final String[] values;

    public EnumType(String name, String[] tags, Annotation[] annotations, String description, String internalDescription, Map<String, String> enumConstants, int fromVersion, int fromRevision) {
        super(name, tags, annotations, description, internalDescription, fromVersion, fromRevision);
        this.enumConstants = enumConstants;
        // enumConstants must not be null. Later changes to the map are not reflected in values,
        // but getValueDescription sees them.
        values = new ArrayList<>(enumConstants.keySet()).toArray(new String[0]);
    }

    public String[] getValues() {
        return values;
    }

    public String getValueDescription(String value) {
        return enumConstants.get(value);
    }

    public TypeCategory getTypeCategory() {
        return TypeCategory.Enum;
    }

}
