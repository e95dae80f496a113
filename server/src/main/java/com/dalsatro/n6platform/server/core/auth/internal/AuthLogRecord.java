/*
 * Captures one authentication attempt as a row for a content log of type server.AuthLog. The
 * remote host and action name come from the request, and the user, status, roles and error come
 * from the caller. The members listed in the annotation match the getters by name, and each @Field
 * sets that column's width or format. Values are fixed at construction. Roles are turned into a
 * comma-joined string, and the error into stack-trace text, only when the getters are read.
 */
package com.dalsatro.n6platform.server.core.auth.internal;

import com.dalsatro.n6platform.server.core.auth.AuthRequest;
import com.dalsatro.n6platform.server.core.auth.StsAuthRequest;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.HashSet;
import java.util.Set;

@Content(contentType = "server.AuthLog", members = {
    "user",
    "host",
    "action",
    "status",
    "assignedRoles",
    "error"
}, category = "webconsole")
public class AuthLogRecord {

    private final String status;

    private final String username;

    private final Set<String> assignedRoles;

    private final Throwable error;

    private final String remoteHost;

    private final String actionName;

    // The request is read only here, for host and action, and is not kept.
    public AuthLogRecord(final AuthRequest authRequest, final String username, final String status, final Set<String> assignedRoles, final Throwable error) {
        this.remoteHost = authRequest.getRemoteHost();
        this.actionName = authRequest.getActionName();
        this.status = status;
        this.assignedRoles = assignedRoles;
        this.error = error;
        this.username = username;
    }

    // Service-token attempts carry no roles, so an empty set is stored and the service id fills
    // the user column.
    public AuthLogRecord(final StsAuthRequest stsAuthRequest, final String serviceId, final String status, final Throwable error) {
        this.remoteHost = stsAuthRequest.getRemoteHost();
        this.actionName = stsAuthRequest.getActionName();
        this.status = status;
        this.assignedRoles = new HashSet<>();
        this.error = error;
        this.username = serviceId;
    }

    @Field(width = 100)
    public String getHost() {
        return remoteHost;
    }

    @Field(width = 200)
    public String getUser() {
        return username;
    }

    @Field(width = 100)
    public String getAction() {
        return actionName;
    }

    @Field(width = 250)
    public String getStatus() {
        return status;
    }

    // Joins with commas and no spaces in the set's iteration order, e.g. {"WC_VIEW","WC_OPERATOR"}
    // may give "WC_VIEW,WC_OPERATOR". An empty set gives "", and the set must be non-null or
    // String.join throws.
    @Field(width = 200)
    public String getAssignedRoles() {
        return String.join(",", assignedRoles);
    }

    // Hidden column that is null when the attempt had no error; otherwise it holds the full stack
    // trace text.
    @Field(format = Format.STACK_TRACE, hidden = true)
    public String getError() {
        return error == null ? null : ContentUtils.getStackTraceString(error);
    }
}
