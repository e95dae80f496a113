/*
 * Steps through the child nodes of a structured or list node, pairing hasNext with next.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

public interface CompoundIterator extends StructureIterator {
    StructureIterator next();
    boolean hasNext();
}
