/*
 * Turns one managed monitor check into a row of the "server.Checks" table, with each annotated
 * getter supplying the column named in the content members. The check's last result is read once
 * in the constructor. The status, message and acknowledged columns of one instance therefore
 * describe the same result, even if the check runs again meanwhile. The name column is the content
 * id and opens the "server.CheckDetails" content for that check.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.internal.CheckRequest;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Date;
import java.util.List;

@Content(
        contentType = "server.Checks",
        members = {
                "module",
                "name",
                "enabled",
                "status",
                "lastRequest",
                "impact",
                "documentation",
                "codeReference",
                "message",
                "acknowledged"
        },
        category = "status"
)
public class MonitorCheckContent {
    private final String name;
    private final ManagedMonitorCheck managedMonitorCheck;
    private final ModuleInfo moduleInfo;
    // The last result as it was at construction; null when the check has no result yet, which
    // makes status and message null.
    private final CheckResult status;

    public MonitorCheckContent(String name, ManagedMonitorCheck managedMonitorCheck, ModuleInfo moduleInfo) {
        this.name = name;
        this.managedMonitorCheck = managedMonitorCheck;
        this.moduleInfo = moduleInfo;
        this.status = managedMonitorCheck.getLastCheckResult();
    }

    @Field(width = 200)
    public Icon getImpact() {
        // Null when the check has no functional area, so the impact column is empty instead of
        // throwing.
        return managedMonitorCheck.getFunctionalArea() == null ? null : managedMonitorCheck.getFunctionalArea().getIcon();
    }

    @Field(caption = " ")
    public ModuleInfo getModule() {
        return moduleInfo;
    }

    @Field(contentId = true, detailsContentType = "server.CheckDetails", detailsTitleMember = "name")
    public String getName() {
        return name;
    }

    @Field(hidden = true, width = 300)
    public String getCodeReference() {
        // Keeps only the part after the last dot of the check's class name, e.g. "a.b.DiskCheck"
        // gives "DiskCheck".
        String fullName = managedMonitorCheck.getMonitorCheck().getClass().getName();
        List<String> split = StringUtils.split(fullName, '.');
        return split.get(split.size() - 1);
    }

    @Field
    public Icon getStatus() {
        // The flag is true when the check is acknowledged or disabled; CheckRequest.getStatusIcon
        // decides how that changes the icon.
        return status == null ? null : CheckRequest.getStatusIcon(status, managedMonitorCheck.getAcknowledged().get() || !managedMonitorCheck.getEnabled().get());
    }

    @Field(width = 400, hidden = true)
    public String getMessage() {
        return status == null ? null : status.getMessage();
    }

    @Field
    public BooleanConfig getEnabled() {
        return managedMonitorCheck.getEnabled();
    }

    @Field
    public BooleanConfig getAcknowledged() {
        // && binds tighter than ||, so the toggle is returned when the check is already
        // acknowledged, or when a result exists and is not OK; an unacknowledged OK check, or one
        // with no result, gets null.
        return managedMonitorCheck.getAcknowledged().get() || status != null && status.getCheckStatus() != CheckStatus.OK ? managedMonitorCheck.getAcknowledged() : null;
    }

    @Field
    public Date getLastRequest() {
        return managedMonitorCheck.getLastRequest();
    }

    @Field(format = Format.CONFLUENCE)
    public String getDocumentation() {
        return "MDP/N6Check:" + managedMonitorCheck.getName();
    }
}
