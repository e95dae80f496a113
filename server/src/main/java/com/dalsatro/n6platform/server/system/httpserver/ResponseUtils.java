package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.exceptions.N6Exception;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.Guards;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Response;

public final class ResponseUtils {
    private ResponseUtils() { }

    private static final int VERSIONED_MAX_AGE = 31536000;   // one year
    private static final int NON_VERSIONED_MAX_AGE = 3600;   // 60 minutes
    private static final String HEADER_NAME_CACHE_CONTROL = "Cache-Control";
    private static final String VERSIONED_HEADER = "public, max-age=" + VERSIONED_MAX_AGE + ", immutable";
    private static final String NON_VERSIONED_HEADER = "public, max-age=" + NON_VERSIONED_MAX_AGE;

    /**
     * Matched against the end of the path case-sensitively, so '.JS' or '.png?x=1' are not treated
     * as static.
     */
    private static final Set<String> STATIC_EXTENSIONS = Set.of(
            ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg"
    );

    /**
     * Versioned names carry eight hex digits before the extension, e.g. 'app.1a2b3c4d.js'; such
     * files are cached for a year as immutable.
     */
    private static final Pattern VERSIONED_ASSET_PATTERN = Pattern.compile(
            ".*\\.[a-fA-F0-9]{8}\\.[a-zA-Z0-9]+$"
    );

    /**
     * Adds Cache-Control header before sending the response
     *
     * @param response servletResponse
     * @param path assetPath
     */
    public static void setStaticResourceHeaders(HttpServletResponse response, String path) {
        // Non-static paths, including null, get no Cache-Control header.
        if (!isStaticAsset(path)) {
            return;
        }
        response.setHeader(HEADER_NAME_CACHE_CONTROL, getCacheControlValue(path));
    }

    /**
     * Adds Cache-Control header
     *
     * @param response jettyResponse
     * @param path assetPath
     */
    public static void setStaticResourceHeaders(Response response, String path) {
        if (!isStaticAsset(path)) {
            return;
        }
        response.getHeaders().put(HEADER_NAME_CACHE_CONTROL, getCacheControlValue(path));
    }

    /**
     * Sends error with given message.
     *
     * @param response    servlet response
     * @param errorCode   error code
     * @param message     error description
     */
    public static void sendError(HttpServletResponse response, ReturnCode errorCode, String message) {
        // A null code is answered as BAD_REQUEST.
        ReturnCode errorCodeToReturn = errorCode == null ? ReturnCode.BAD_REQUEST : errorCode;
        // Exceptions from sendError are not passed on to the caller.
        Guards.swallowR( ()-> response.sendError(errorCodeToReturn.getCode(), message));
    }

    /**
     * Sends error with the exception message.
     *
     * @param response    servlet response
     * @param exception   the error
     * @param duration    serving duration
     */
    public static void sendError(HttpServletResponse response, Exception exception, long duration) {
        // Recoverable exceptions map to 500 and all others to 400; the body is the plain-text
        // exception message.
        Guards.swallowR(() -> sentResponse(response, N6Exception.recoverable(exception) ? 500 : 400, ExceptionUtils.getMessage(exception), duration));
    }

    public static void sentResponse(HttpServletResponse response, int statusCode, String content, long duration) {
        Guards.uncheckedR(() -> sentResponse(response, statusCode, content, "text/plain", duration));
    }

    /**
     * Sends response with given message (if not null).
     *
     * @param response     servlet response
     * @param statusCode   status code
     * @param content      content
     * @param contentType  content type
     */
    public static void sentResponse(HttpServletResponse response, int statusCode, String content, String contentType, long duration) {
        // Headers and status must be set before the body is written, because writing can commit
        // the response. Server-Timing reads dur as milliseconds.
        response.setHeader("Server-Timing", "request;dur=" + duration);
        response.setStatus(statusCode);
        if (content != null) {
            response.setContentType(contentType);
            // Closing the writer flushes and completes the body.
            try (PrintWriter writer = Guards.uncheckedC(((ServletResponse) response)::getWriter)) {
                writer.write(content);
            }
        }
    }

    /**
     * Sends response with given content (if not null).
     *
     * @param response     servlet response
     * @param statusCode   status code
     * @param content      content
     * @param contentType  content type
     */
    public static void sentResponse(HttpServletResponse response, int statusCode, InputStream content, String contentType, long duration) throws IOException {
        response.setHeader("Server-Timing", "request;dur=" + duration);
        response.setStatus(statusCode);
        if (content != null) {
            response.setContentType(contentType);
            // The output stream is closed after copying; the input stream is left open for the
            // caller.
            try (ServletOutputStream stream = response.getOutputStream()) {
                content.transferTo(stream);
            }
        }
    }

    private static boolean isStaticAsset(String path) {
        if (path == null) return false;
        return STATIC_EXTENSIONS.stream().anyMatch(path::endsWith);
    }

    private static String getCacheControlValue(String path) {
        return isVersioned(path) ? VERSIONED_HEADER : NON_VERSIONED_HEADER;
    }

    private static boolean isVersioned(String path) {
        return VERSIONED_ASSET_PATTERN.matcher(path).matches();
    }
}
