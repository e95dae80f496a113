/*
 * Exposes one boolean value held by a leaf of an instance tree.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

public interface BooleanLeafIterator extends LeafIterator {
    boolean getValue();
}
