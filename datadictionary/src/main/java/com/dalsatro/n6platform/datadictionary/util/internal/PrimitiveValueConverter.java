/*
 * Turns string values, single or in a list, into typed Java values for a dictionary type. String
 * and Enum stay text, Long and Boolean are parsed, Date and DateTime become java.util.Date via
 * DateParser, and Decimal goes through N6Decimal128Utils. A null type, a null value or an empty
 * value yields null rather than an error, while categories such as Entity or Struct are rejected
 * with a RuntimeException.
 */
package com.dalsatro.n6platform.datadictionary.util.internal;

import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public final class PrimitiveValueConverter {
    private PrimitiveValueConverter() {
    }


    public static Object convert(final Type type, final String value) {
        if (type == null || value == null || value.isEmpty()) return null;
        TypeCategory typeCategory = type.getTypeCategory();
        switch (typeCategory) {
            case String:
            case Enum:
                return value;
            case Long:
                return Long.parseLong(value);
            case Boolean:
                return Boolean.valueOf(value);
            case Date:
            case DateTime:
                // Unlike InstanceUtils, which keeps epoch milliseconds, this wraps them in a
                // java.util.Date.
                return new Date(DateParser.toEpochMilli(value));
            case Decimal:
                return N6Decimal128Utils.fromString(value);
            default:
                throw new RuntimeException("Unsupported type " + typeCategory + " for value " + value);
        }
    }

    public static List convert(final Type type, final List<String> value) {
        // An empty list counts as no value and yields null, not an empty list.
        if (type == null || value == null || value.isEmpty()) return null;
        TypeCategory typeCategory = type.getTypeCategory();
        switch (typeCategory) {
            case String:
            case Enum:
                // Text categories return the caller's list itself, so later changes to it show
                // through; the other categories build a new list.
                return value;
            case Long:
                return value.stream().map(Long::parseLong).collect(Collectors.toList());
            case Boolean:
                return value.stream().map(Boolean::valueOf).collect(Collectors.toList());
            case Date:
            case DateTime:
                return value.stream().map(s -> new Date(DateParser.toEpochMilli(s))).collect(Collectors.toList());
            case Decimal:
                return value.stream().map(N6Decimal128Utils::fromString).collect(Collectors.toList());
            default:
                throw new RuntimeException("Unsupported type " + typeCategory + " for value " + value);
        }
    }
}
