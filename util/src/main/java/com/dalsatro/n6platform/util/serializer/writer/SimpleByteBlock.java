/*
 * Wraps a byte array as a serializer block that is written verbatim, so its size is just the array
 * length and nothing in the output marks where the block ends.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.wrapper.DefaultByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.wrapper.WrappableByteBlock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Raw bytes written as they are, with no length prefix.
 */
public class SimpleByteBlock implements WrappableByteBlock {
    private final byte[] bytes;

    public SimpleByteBlock(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int getSize() {
        // Matches exactly the number of bytes that write adds.
        return bytes.length;
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        writer.add(bytes);
    }

    @Override
    public void display(StringBuilder stringBuilder) {
        // For display only, the bytes are decoded as UTF-8 and quoted; invalid sequences show as
        // replacement characters.
        stringBuilder.append('"').append(new String(bytes, StandardCharsets.UTF_8)).append('"');
    }

    @Override
    public ByteArrayWrapper wrapBytes() {
        return new DefaultByteArrayWrapper(bytes);
    }
}
