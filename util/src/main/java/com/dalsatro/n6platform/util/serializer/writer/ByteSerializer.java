/*
 * Converts a value to a byte block and back, either reading the leading byte itself or taking one
 * that was already read.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;

public interface ByteSerializer<T> {
    ByteBlock toByteBlock(T t);

    T fromBytes(byte firstByte, ByteArrayWrapper bytes);

    T fromBytes(ByteArrayWrapper bytes);
}
