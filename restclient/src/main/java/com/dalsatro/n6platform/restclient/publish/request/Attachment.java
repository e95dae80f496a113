/*
 * Holds one attachment to upload: a required id, an optional content type, and a source that is
 * either an in-memory stream or a file path, never both. The constructor is private, so every
 * instance comes from a factory, and each factory sets exactly one source and rejects a null one.
 * The constructor itself rejects a null id.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.util.basic.Guards;

import java.io.InputStream;
import java.nio.file.Path;

import javax.annotation.Nonnull;

public class Attachment {
    private final String id;
    private final String contentType;
    private final InputStream data;
    private final Path file;

    public static Attachment from(@Nonnull String id, @Nonnull InputStream data, String contentType) {
        return new Attachment(id, Guards.notNull(data, "data"), null, contentType);
    }

    public static Attachment from(@Nonnull String id, @Nonnull InputStream data) {
        // Defaults the content type to application/octet-stream; the Path factory has no such
        // default, so a file attachment built there with a null type keeps null.
        return from(id, data, "application/octet-stream");
    }

    public static Attachment from(@Nonnull String id, @Nonnull Path data, String contentType) {
        return new Attachment(id, null, Guards.notNull(data, "data"), contentType);
    }

    private Attachment(String id, InputStream data, Path file, String contentType) {
        this.id = Guards.notNull(id, "id");
        this.data = data;
        this.file = file;
        this.contentType = contentType;
    }


    public String getContentType() {
        return contentType;
    }

    public Path getFile() {
        return file;
    }

    public InputStream getData() {
        return data;
    }

    public String getId() {
        return id;
    }
}
