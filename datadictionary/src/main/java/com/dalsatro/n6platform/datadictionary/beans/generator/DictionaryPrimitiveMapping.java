/*
 * Lets generators choose which Java class stands for each dictionary primitive in generated code.
 */
package com.dalsatro.n6platform.datadictionary.beans.generator;

/**
 * Mapping for primitive types
 */
public interface DictionaryPrimitiveMapping {
    Class<?> getBoolean();
    Class<?> getString();
    Class<?> getDecimal();
    Class<?> getLong();
    Class<?> getDate();
    Class<?> getDateTime();
}
