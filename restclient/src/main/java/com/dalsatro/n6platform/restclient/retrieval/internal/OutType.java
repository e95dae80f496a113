/*
 * Chooses how the executor turns a response body into a result: a UTF-8 string, the raw stream, or
 * a byte array.
 */
package com.dalsatro.n6platform.restclient.retrieval.internal;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.util.basic.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public enum OutType {

    STRING {
        @Override
        String read(InputStream inputStream) throws IOException {
            return Strings.readString(inputStream, StandardCharsets.UTF_8);
        }
    },
    STREAM {
        @Override
        InputStream read(InputStream inputStream) {
            return inputStream;
        }
    },
    HTTP_RESPONSE {
      @Override
      byte[] read(InputStream inputStream) throws IOException {
          return ClientUtils.readStream(inputStream);
      }
    };

    /**
     * Generic so each constant returns its own type; the caller's expected type must match, or a
     * ClassCastException occurs where the result is used.
     */
    abstract <T> T read(InputStream inputStream) throws IOException;
}
