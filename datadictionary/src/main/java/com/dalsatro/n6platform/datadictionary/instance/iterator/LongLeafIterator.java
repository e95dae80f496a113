/*
 * Exposes a leaf value as a long, for integer and timestamp leaves.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

public interface LongLeafIterator extends LeafIterator {
    long getValue();
}
