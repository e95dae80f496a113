package com.dalsatro.n6platform.util.json;

import java.io.IOException;

/**
 * Sink for serialized JSON. length() counts the units written, which for
 * StringBuilderOutputStreamWriter are chars, not encoded bytes.
 */
public interface OutputStreamWriter {

    void write(String str) throws IOException;

    void write(byte[] b) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

    /**
     * Writes one unit. JSON passes single ASCII values here, such as '[' or a quote.
     */
    void write(int i) throws IOException;

    void flush() throws IOException;

    int length();

    /**
     * @return max number of bytes that are to be written to this writer
     */
    long getMaxBytes();

    /**
     * Returns true if the number of bytes that has been already written to this
     * writer does not exceed the value returned by {@link #getMaxBytes()}
     * <p>
     * return {@code getMaxBytes() >= length()}
     */
    boolean hasRemaining();

    /**
     * Total amount of time that was spent for writing into
     * underlying sources of this writer after the last call of this method.
     * The time counting is reset back to 0 when this method is called
     *
     * @return time spent in writing
     */
    long getAndResetWritingTime();
}
