/*
 * Checked exception for an HTTP error response that keeps the status code and response, and pulls
 * the request id, application error code and message out of a JSON error body when it can.
 */
package com.dalsatro.n6platform.restclient.exception;

import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.JsonParser;

import java.util.Map;

public class InvalidRestRequestException extends Exception {
    /**
     * These three fields stay null unless errorDetails finds values for them.
     */
    private String requestId;
    private String applicationErrorCode;
    private String errorMessage;
    private final int httpErrorCode;
    private final HttpContentResponse response;


    public InvalidRestRequestException(int httpErrorCode, HttpContentResponse response) {
        super("HTTP Code:" + httpErrorCode + ", error:" + response.getContentAsString());
        this.httpErrorCode = httpErrorCode;
        this.response = response;
        // Runs last because it reads response, which is set just above.
        errorDetails();
    }

    private void errorDetails() {
        try {
            // If the body parses to null, nothing is set. If anything here throws, errorMessage
            // falls back to the raw body text.
            Map<String, Object> errorJson = JsonParser.parse(response.getContentAsString());
            if (errorJson != null) {
                this.requestId = JsonParser.asString(errorJson, "requestId");
                this.applicationErrorCode = JsonParser.asString(errorJson, "errorCode");
                this.errorMessage = JsonParser.asString(errorJson, "errorMessage");
            }
        } catch (Exception err) {
            errorMessage = response.getContentAsString();
        }
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public String getApplicationErrorCode() {
        return applicationErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRequestId() {
        return requestId;
    }

    public HttpContentResponse getResponse() {
        return response;
    }
}
