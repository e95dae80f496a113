package com.dalsatro.n6platform.util.json;

/**
 * A {@link CharReader} that reads from a {@link String}. It copies the
 * contents of the underlying string in an internal buffer on instantiation
 * to preserve its state. Hence, the reader has a fixed memory overhead which
 * needs to be taken into consideration and this usage should be kept limited.
 */
public class StringCharReader implements CharReader {

    /**
     * The internal buffer.
     */
    private final char[] buffer;

    /**
     * The current position in the local buffer.
     */
    private int position;

    /**
     * @param s the {@link String} to read from
     */
    public StringCharReader(final String s) {
        // create a local internal buffer and let the String
        // object copy the string into it
        buffer = new char[s.length()];
        // The string is copied once, so reads never touch it again; the memory cost is one char
        // per character of the input.
        s.getChars(0, s.length(), buffer, 0);
    }

    @Override
    public int read(final char[] buff, final int offset, final int length) {

        // this reader has been drained, nothing left
        if (position >= buffer.length) {
            // Once drained, every later call returns -1. An empty string returns -1 on the first
            // call.
            return -1;
        }

        int copyLength = length;

        // if need be, only copy whatever is left
        if (position + copyLength >= buffer.length) {
            // Clamp so the copy never runs past the end. For example, 10 chars, position 7 and
            // length 5 give copyLength 3.
            copyLength = buffer.length - position;
        }

        // copy the local internal buffer into our buffer
        System.arraycopy(buffer, position, buff, offset, copyLength);

        // position only moves forward, so the reader cannot be rewound.
        position += copyLength;

        return copyLength;
    }
}
