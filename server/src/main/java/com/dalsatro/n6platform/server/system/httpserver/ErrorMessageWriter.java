/*
 * Turns a RequestError into a message: the provider supplies the template and return code, resolve
 * fills the template's $-placeholders from the parameters, and writeError also writes a JSON body
 * with the code and message to the servlet response. resolveErrorMessage and resolveError do the
 * same lookup and substitution without writing anything.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.json.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@Singleton
public class ErrorMessageWriter {
    private final ErrorMessageProvider errorMessageProvider;

    @Inject
    public ErrorMessageWriter(ErrorMessageProvider errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    /**
     * The body lists errorCode, then errorMessage, then the extra entries; an extra entry under
     * either key replaces it, and additionalResponseInfo must not be null because putAll is called
     * on it.
     */
    public ErrorResponse writeError(HttpServletResponse response, RequestError errorId, String[] params, Map<String, Object> additionalResponseInfo) throws IOException {
        AssertionUtils.notNull(errorId, "errorId");

        ErrorResponse errorResponse = errorMessageProvider.getErrorResponse(errorId);
        String resolved = resolve(errorResponse.getMessage(), params);

        Map<String, Object> responseObj = new LinkedHashMap<>();
        responseObj.put("errorCode", errorId.getCode());
        responseObj.put("errorMessage", resolved);
        responseObj.putAll(additionalResponseInfo);

        String message = JSON.serializeObject(responseObj);

        response.setStatus(errorResponse.getReturnCode().getCode());
        response.setContentType("application/json");

        PrintWriter writer = response.getWriter();
        writer.append(message);
        writer.close();

        // The returned message is the whole JSON body, unlike resolveError, which returns only the
        // resolved text.
        return new ErrorResponse(errorResponse.getReturnCode(), message);
    }

    public String resolveErrorMessage(RequestError errorId, String[] params) {
        ErrorResponse errorResponse = errorMessageProvider.getErrorResponse(errorId);
        return resolve(errorResponse.getMessage(), params);
    }

    public ErrorResponse resolveError(RequestError errorId, String[] params) {
        ErrorResponse errorResponse = errorMessageProvider.getErrorResponse(errorId);
        String message = resolve(errorResponse.getMessage(), params);

        return new ErrorResponse(errorResponse.getReturnCode(), message);
    }

    // Replaces the words starting with "$" in order by the given params; "$input..." words are quoted.
    private String resolve(String value, String[] params) {
        // With null params nothing is replaced; "Bad $input1 for $field." with params "x" and
        // "name" gives "Bad 'x' for name.", since a placeholder's trailing dot is re-added. A null
        // param leaves its placeholder as written, and placeholders beyond the params stay
        // unchanged.
        Iterator<String> iterator = params == null ? null : Arrays.asList(params).iterator();

        // Splitting on single spaces keeps the empty pieces between repeated spaces, and the join
        // below puts those spaces back, so the template's spacing survives; value must be
        // non-null.
        String[] parts = value.split("[ ]");

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("$") && iterator != null && iterator.hasNext()) {
                String resolved = iterator.next();
                result.append(resolved == null ? part : (part.startsWith("$input") ? "'" + resolved + "'" : resolved));
                if (resolved != null && part.endsWith(".")) {
                    result.append(".");
                }
            } else {
                result.append(part);
            }

            if (i < parts.length - 1) {
                result.append(' ');
            }
        }

        return result.toString();
    }

}
