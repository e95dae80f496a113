/*
 * Exposes a text leaf value both as a CharBuffer and as a String.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

import java.nio.CharBuffer;

public interface CharsLeafIterator extends LeafIterator {
    CharBuffer getValue();
    String getValueAsString();
}
