/*
 * Common view of string length bounds shared by StringField and StringArrayField.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public interface LengthConstraintField {
    int getMinLength();
    int getMaxLength();
    String getName();
}
