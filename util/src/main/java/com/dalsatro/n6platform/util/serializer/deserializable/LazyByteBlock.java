/*
 * Pairs a value with its serialized form. get returns the value as given, while size, writing,
 * display and wrapped bytes all come from a SimpleByteBlock holding the bytes that byteSerializer
 * produces for it. Those bytes are built inside a Callable handed to a SingleItemCache, so the
 * constructor does not build them; when that happens is left to the cache.
 */
package com.dalsatro.n6platform.util.serializer.deserializable;

import com.dalsatro.n6platform.util.cache.SingleItemCache;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.wrapper.WrappableByteBlock;
import com.dalsatro.n6platform.util.serializer.writer.ByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.DefaultByteWriter;
import com.dalsatro.n6platform.util.serializer.writer.SimpleByteBlock;

import java.io.IOException;
import java.util.concurrent.Callable;

public class LazyByteBlock<T> implements DeserializableByteBlock<T>, WrappableByteBlock {
    private final T t;
    private final SingleItemCache<SimpleByteBlock> asBytes;

    public LazyByteBlock(final T t, final ByteSerializer<T> byteSerializer) {
        this.t = t;
        // Serializes t to a block, flattens it to a byte array with DefaultByteWriter and wraps
        // the array, so later writes copy raw bytes.
        this.asBytes = new SingleItemCache<SimpleByteBlock>(new Callable<SimpleByteBlock>() {
            @Override
            public SimpleByteBlock call() throws Exception {
                return new SimpleByteBlock(DefaultByteWriter.getBytes(byteSerializer.toByteBlock(t)));
            }
        });
    }

    @Override
    public T get() {
        return t;
    }

    @Override
    public int getSize() {
        return asBytes.get().getSize();
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        asBytes.get().write(writer);
    }

    @Override
    public void display(StringBuilder stringBuilder) {
        asBytes.get().display(stringBuilder);
    }

    @Override
    public ByteArrayWrapper wrapBytes() {
        return asBytes.get().wrapBytes();
    }
}
