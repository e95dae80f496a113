package com.dalsatro.n6platform.datadictionary.instance.serialization;

import org.unbescape.json.JsonEscape;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes text to the wrapped writer escaped for use inside a JSON string: quotes, backslashes and
 * control characters become escape sequences.
 */
public class JsonEscapedWriter extends Writer {
    private final Writer delegate;

    public JsonEscapedWriter(Writer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        JsonEscape.escapeJsonMinimal(cbuf, off, len, delegate);
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
