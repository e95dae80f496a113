/*
 * A byte block that can also expose its bytes for sequential reading.
 */
package com.dalsatro.n6platform.util.serializer.wrapper;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;

public interface WrappableByteBlock extends ByteBlock {
    ByteArrayWrapper wrapBytes();
}
