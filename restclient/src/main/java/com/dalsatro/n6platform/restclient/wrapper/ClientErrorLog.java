/*
 * Holds one failed REST client call as a read-only log record: the operation, namespace, entity,
 * request id, parameters, duration and the throwable. The @Content and @Field annotations describe
 * how the record is shown under the Logs category. The thread name is captured when the record is
 * built, so it names the thread that created the log entry.
 */
package com.dalsatro.n6platform.restclient.wrapper;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.Map;

/**
 * Each name in members matches a getter below: thread, operation, namespace, entity, requestId,
 * requestParams, executionTime and exception.
 */
@Content(contentType = "RestClient.ClientErrorLog",
        members = {"thread", "operation", "namespace", "entity", "requestId", "requestParams", "executionTime", "exception"},
        category = "Logs", menuText = "Error Log")
public class ClientErrorLog {

    private final String operation;
    private final String namespace;
    private final String entity;
    private final String requestId;
    private final String thread;
    private final Map<String, Object> requestParams;
    private final long executionTime;
    // The throwable is stored as is and only turned into text when getException is called.
    private final Throwable exception;

    public ClientErrorLog(String operation, String namespace, String entity, String requestId, Map<String, Object> requestParams, long executionTime, Throwable exception) {
        this.operation = operation;
        this.namespace = namespace;
        this.entity = entity;
        this.requestId = requestId;
        this.requestParams = requestParams;
        this.executionTime = executionTime;
        this.exception = exception;
        // Reads the name of the thread running the constructor, which is normally the thread that
        // made the failing call.
        this.thread = Thread.currentThread().getName();  // Keep this at the end of constructor
    }

    @Field
    public String getOperation() {
        return operation;
    }

    @Field
    public String getNamespace() {
        return namespace;
    }

    @Field(width = 200)
    public String getEntity() {
        return entity;
    }

    // The parameter map is returned as stored, not copied, so later changes by the caller show
    // through.
    @Field(format = Format.STRUCTURED_INFO, hidden = true)
    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    @Field(format = Format.STACK_TRACE)
    public String getException() {
        // The stack trace string is rebuilt through ContentUtils on every call. A null throwable
        // gives null rather than an empty trace.
        return exception == null ? null : ContentUtils.getStackTraceString(exception);
    }

    @Field(width = 200)
    public String getRequestId() {
        return requestId;
    }

    @Field(width = 200, hidden = true)
    public String getThread() {
        return thread;
    }

    // Marked with the DURATION format. The unit is whatever the caller passed in.
    @Field(format = Format.DURATION)
    public long getExecutionTime() {
        return executionTime;
    }
}
