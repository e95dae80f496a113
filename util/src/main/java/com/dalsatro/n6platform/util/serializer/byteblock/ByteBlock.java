package com.dalsatro.n6platform.util.serializer.byteblock;

import java.io.IOException;

/**
 * Provides a block of bytes used to implement a mibis message.
 */
public interface ByteBlock {
    /**
     * Gets the number of bytes that will be written when this block is written.
     *
     * @return the number of bytes in this block
     */
    int getSize();

    /**
     * Uses the writer to write the block to some backing store.
     *
     * @param writer the writer to use for writing
     * @throws IOException if any error occurs in writing
     */
    void write(ByteWriter writer) throws IOException;

    /**
     * Appends a user friendly string representing this block to the given string builder.
     *
     * @param stringBuilder the builder to append to
     */
    void display(StringBuilder stringBuilder);
}
