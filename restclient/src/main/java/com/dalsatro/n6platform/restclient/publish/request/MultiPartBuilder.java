/*
 * Builds Jetty multipart request content through chained calls and hands it over with build().
 * Text values become plain parts, byte arrays become parts with a Content-Type header, and files
 * become path parts. A null value adds no part, so callers can chain optional values without
 * checking them first.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;

public class MultiPartBuilder {

    /**
     * Holds the parts in call order; build() returns this same instance.
     */
    final MultiPartRequestContent multiPart = new MultiPartRequestContent();

    public MultiPartBuilder field(String key, Object value) {
        // String.valueOf gives the text form, e.g. an Integer attempt of 2 becomes the part body
        // 2.
        if (value != null) {
            multiPart.addPart(new MultiPart.ContentSourcePart(key, null, HttpFields.EMPTY, new StringRequestContent(String.valueOf(value))));
        }
        return this;
    }

    public MultiPartBuilder bytesField(String key, byte[] value) {
        return bytesField(key, value, "application/octet-stream");
    }

    public MultiPartBuilder bytesField(String key, byte[] value, String contentType) {
        if (value != null) {
            // A null content type leaves the part without its own headers.
            HttpFields.Mutable fields = contentType == null ? null : HttpFields.build().add(HttpHeader.CONTENT_TYPE, contentType);
            multiPart.addPart(new MultiPart.ContentSourcePart(key, null, fields, new BytesRequestContent(contentType, value)));
        }
        return this;
    }

    MultiPartBuilder fileField(String key, Path value, String contentType) throws IOException {
        if (value != null) {
            HttpFields.Mutable fields = contentType == null ? null : HttpFields.build().add(HttpHeader.CONTENT_TYPE, contentType);
            multiPart.addPart(new MultiPart.PathPart(key, null, fields, value));
        }
        return this;
    }

    public MultiPartRequestContent build() {
        // Closing marks the part list complete, so every part must be added before this call.
        multiPart.close();
        return multiPart;
    }
}
