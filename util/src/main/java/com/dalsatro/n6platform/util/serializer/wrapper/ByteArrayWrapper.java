/*
 * Interface for a byte store that is filled and read back sequentially, used to hold serialized
 * bytes and read them out piece by piece.
 */
package com.dalsatro.n6platform.util.serializer.wrapper;

import java.io.IOException;
import java.nio.charset.Charset;

public interface ByteArrayWrapper {
    byte[] getBytes();

    void write(byte aByte);

    void write(byte[] bytes) throws IOException;

    void write(byte[] bytes, int offset, int length) throws IOException;

    byte read();

    String read(int numBytes, Charset charSet);

    void moveReadIndex(int numBytes);

    boolean canRead();

    int getPosition();

    int remaining();
}
