package com.dalsatro.n6platform.stubs.dataplatform;

/**
 * STAND-IN: an error the data platform stand-in answers with, as the JSON body
 * {"requestId","errorCode","errorMessage"} under the given HTTP status.
 */
final class StubError extends RuntimeException {

    final int status;
    final String errorCode;

    StubError(int status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }
}
