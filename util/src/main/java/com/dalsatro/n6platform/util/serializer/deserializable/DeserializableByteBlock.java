package com.dalsatro.n6platform.util.serializer.deserializable;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;

/**
 * Implementations wrap a value from the corresponding position in a MIBIS message
 *
 * @param <T> the type this represents
 */
public interface DeserializableByteBlock<T> extends ByteBlock {

    /**
     * Gets the value from this position in a MIBIS message. Deserialization of MIBIS messages is lazy whenever possible.
     * Depending on the implementation calling this method may trigger the deserialization. Subsequent calls will return
     * the same value this call returns.
     *
     * @return the value represented by this block
     */
    T get();
}
