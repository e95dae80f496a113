/*
 * A leaf node that can write the text of its value to a Writer.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

import java.io.IOException;
import java.io.Writer;

public interface LeafIterator extends StructureIterator {
    void writeValue(Writer w) throws IOException;
}
