/*
 * Serializer base that reads the leading byte itself and hands it, with the advanced wrapper, to
 * the two-argument fromBytes.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;

public abstract class BaseByteSerializer<T> implements ByteSerializer<T> {
    @Override
    public T fromBytes(ByteArrayWrapper bytes) {
        return fromBytes(bytes.read(), bytes);
    }
}
