/*
 * Runnable-like callback whose run step may throw a checked IOException.
 */
package com.dalsatro.n6platform.datadictionary.util.internal;

import java.io.IOException;

public interface RunnableWithIOException {
    public void run() throws IOException;
}
