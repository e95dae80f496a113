/*
 * Gzips text, streams or byte arrays into in-memory byte arrays, and opens gzipped bytes for
 * reading. Each compressing overload builds the gzip stream over a ByteArrayOutputStream and
 * copies out its bytes only after the try block has closed the stream, because closing flushes
 * buffered data and writes the gzip trailer. Null input gives null, except in the consumer
 * overload.
 */
package com.dalsatro.n6platform.util.basic;

import com.dalsatro.n6platform.util.function.CheckedConsumer;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("PMD.ShortClassName")
public final class CompressUtils {

    private CompressUtils() {
    }

    /**
     * The consumer writes text that is encoded as UTF-8 and compressed; any exception it throws
     * propagates after the writer has been closed.
     */
    public static byte[] toGzipBytes(CheckedConsumer<Writer> consumer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out), StandardCharsets.UTF_8))) {
            consumer.accept(writer);
        }
        return out.toByteArray();
    }

    public static byte[] toGzipBytes(String data) throws IOException {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out), StandardCharsets.UTF_8))) {
            writer.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] toGzipBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut)) {
            // Copies the stream to its end; the input stream is not closed here.
            inputStream.transferTo(gzipOut);
        }
        return byteOut.toByteArray();
    }

    public static byte[] toGzipBytes(byte[] uncompressed) throws IOException {
        if (uncompressed == null) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut)) {
            gzipOut.write(uncompressed);
        }
        return byteOut.toByteArray();
    }

    public static InputStream readGzipBytes(byte[] messageAsBytes) throws IOException {
        if (messageAsBytes == null) {
            return null;
        }

        // The returned stream decompresses lazily and the caller must close it; bytes without a
        // gzip header fail here with an IOException.
        return new GZIPInputStream(new ByteArrayInputStream(messageAsBytes));

    }

    public static String readUtf8String(InputStream inputStream) throws IOException {
        // Passes the stream on as it is, without decompressing it.
        return Strings.readStringUTF8(inputStream);
    }

    public static String readUtf8String(byte[] messageAsBytes) throws IOException {
        return Strings.readStringUTF8(readGzipBytes(messageAsBytes));
    }
}
