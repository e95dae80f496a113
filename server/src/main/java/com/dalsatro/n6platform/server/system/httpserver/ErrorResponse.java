/*
 * Pairs a return code, which the constructor rejects when null, with a message that may be null;
 * ErrorMessageWriter returns it holding either the resolved text or the whole JSON body.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.util.basic.AssertionUtils;

public class ErrorResponse {
    private final ReturnCode returnCode;
    private final String message;

    public ErrorResponse(ReturnCode returnCode, String message) {
        AssertionUtils.notNull(returnCode, "returnCode");
        this.returnCode = returnCode;
        this.message = message;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }

}
