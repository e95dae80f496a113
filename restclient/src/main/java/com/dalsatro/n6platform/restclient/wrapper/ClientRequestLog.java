/*
 * Records one completed REST client call as a read-only log entry with its parameters, response
 * map and duration. It mirrors ClientErrorLog, but carries a response instead of a throwable. The
 * @Content and @Field annotations drive how it is shown under Logs.
 */
package com.dalsatro.n6platform.restclient.wrapper;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.Map;

/**
 * The members list names one getter each, including response in place of exception.
 */
@Content(contentType = "RestClient.ClientRequestLog",
        members = {"thread", "operation", "namespace", "entity", "requestId", "requestParams", "response", "executionTime"},
        category = "Logs", menuText = "Request Log")
public class ClientRequestLog {

    private final String operation;
    private final String namespace;
    private final String entity;
    private final String requestId;
    private final String thread;
    private final Map<String, Object> requestParams;
    // The response map is stored and returned as given, without copying.
    private final Map<String, Object> response;
    private final long executionTime;


    public ClientRequestLog(String operation, String namespace, String entity, String requestId, Map<String, Object> requestParams, Map<String, Object> response, long executionTime) {
        this.operation = operation;
        this.namespace = namespace;
        this.entity = entity;
        this.requestId = requestId;
        this.requestParams = requestParams;
        this.response = response;
        this.executionTime = executionTime;
        // Captures the name of the thread that builds the record.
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

    @Field(format = Format.STRUCTURED_INFO, hidden = true)
    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    // Hidden like requestParams, with the STRUCTURED_INFO format for map display.
    @Field(format = Format.STRUCTURED_INFO, hidden = true)
    public Map<String, Object> getResponse() {
        return response;
    }

    @Field(width = 200)
    public String getRequestId() {
        return requestId;
    }

    // Unlike ClientErrorLog, no width is set for the thread field here.
    @Field(hidden = true)
    public String getThread() {
        return thread;
    }

    @Field(format = Format.DURATION)
    public long getExecutionTime() {
        return executionTime;
    }


}
