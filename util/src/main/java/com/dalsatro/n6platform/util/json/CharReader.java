package com.dalsatro.n6platform.util.json;

/**
 * Character source for the parser. Like Reader.read, but it declares no checked IOException.
 */
public interface CharReader {
    /**
     * Attempts to read characters into the specified character array.
     *
     * @param cbuf destination buffer
     * @param off  offset at which to start storing characters
     * @param len  maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the
     * stream has been reached
     */
    int read(char cbuf[], int off, int len);
}
