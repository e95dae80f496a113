/*
 * Carries one cloud failure as loggable content: an incident class, a structured error message,
 * the causing throwable and the URL involved. The @Content members match the @Field getters, so
 * incidentClass, errorMessage, url and stackTrace become the stored columns. The raw throwable is
 * reachable only through getThrowable.
 */
package com.dalsatro.n6platform.cloud.agent.check;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Defines the error event that occur in cloud code execution.
 */
@Content(
        contentType = "Cloud.CloudErrorLog",
        members = {
                "incidentClass",
                "errorMessage",
                "url",
                "stackTrace"
        },
        category = "Log")
public class CloudErrorEvent {
    private final String incidentClass;
    private final StructuredInfo errorMessage;
    private final Throwable throwable;
    private final String url;

    public CloudErrorEvent(String incidentClass, String errorMessage, Throwable throwable, String url) {
        // Wraps a plain message as a one-entry map under the key Error, so "timeout" becomes
        // {Error=timeout}, then delegates to the StructuredInfo constructor.
        this(incidentClass, StructuredInfoUtils.fromMap(Collections.singletonMap("Error", errorMessage)), throwable, url);
    }

    public CloudErrorEvent(String incidentClass, StructuredInfo errorMessage, Throwable throwable, String url) {
        this.incidentClass = incidentClass;
        this.errorMessage = errorMessage;
        this.throwable = throwable;
        this.url = url;
    }

    @Field(width = 200)
    public String getIncidentClass() {
        return incidentClass;
    }

    @Field(width = 200)
    public String getUrl() {
        return url;
    }

    @Field(width = 300, format = Format.STRUCTURED_INFO)
    public Map<String, Object> getErrorMessage() {
        // A null errorMessage yields an empty map instead of null.
        return errorMessage == null ? Collections.emptyMap() : errorMessage.jsonObjectAsMap();
    }

    @Field(format = Format.STACK_TRACE, hidden = true)
    public String getStackTrace() {
        // Rendered from throwable as a string, and the field annotation marks it hidden.
        return ContentUtils.getStackTraceString(throwable);
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
