package com.dalsatro.n6platform.server.system.httpserver;

/**
 * HTTP status codes the server answers errors with.
 */
public enum ReturnCode {
    BAD_REQUEST(400),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    INTERNAL_FAILURE(500);

    private final int code;

    ReturnCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
