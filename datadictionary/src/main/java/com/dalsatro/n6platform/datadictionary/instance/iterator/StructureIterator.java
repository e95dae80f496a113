/*
 * Every tree node reports its Field and what kind of node it is.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

import com.dalsatro.n6platform.datadictionary.meta.model.Field;

public interface StructureIterator {
    Field getField();
    StructureType getStructureType();
}
