/*
 * Pairs a Jetty response with its body bytes, which are already read. It exposes the status and
 * the body, either as raw bytes or decoded as a UTF-8 string.
 */
package com.dalsatro.n6platform.restclient;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.Response;

public class HttpContentResponse {

    private final Response response;
    private final byte[] bytes;

    public HttpContentResponse(Response response, byte[] bytes) {
        this.response = response;
        this.bytes = bytes;
    }

    public int getStatus() {
        return response.getStatus();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getContentAsString() {
        return new String(getBytes(), StandardCharsets.UTF_8);
    }
}
