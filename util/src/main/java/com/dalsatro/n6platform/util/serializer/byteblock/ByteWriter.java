/*
 * Sink that ByteBlock.write implementations push bytes into: single bytes, whole arrays or array
 * slices, and null markers given as a count or as a single byte.
 */
package com.dalsatro.n6platform.util.serializer.byteblock;

import java.io.IOException;

/**
 * Represents a backing store for mibis messages.
 */
public interface ByteWriter {
    void addNull(int count) throws IOException;

    void addNullByte(boolean special) throws IOException;

    void addByte(byte b) throws IOException;

    void add(byte[] bytes) throws IOException;

    void add(byte[] bytes, int start, int len) throws IOException;

}
