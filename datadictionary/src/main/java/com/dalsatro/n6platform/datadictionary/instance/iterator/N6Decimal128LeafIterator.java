/*
 * Exposes a decimal leaf value as an N6Decimal128.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

public interface N6Decimal128LeafIterator extends LeafIterator {
    N6Decimal128 getValue();
}
