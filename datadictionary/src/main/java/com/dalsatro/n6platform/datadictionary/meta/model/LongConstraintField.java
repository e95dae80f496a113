/*
 * Common view of long value bounds shared by LongField and LongArrayField.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public interface LongConstraintField {
    long getMinValue();
    long getMaxValue();
    String getName();
}
