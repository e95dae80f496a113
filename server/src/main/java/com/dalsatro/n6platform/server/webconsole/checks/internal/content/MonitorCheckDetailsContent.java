/*
 * Holds the single-result details view of one check, opened from the name column of the checks
 * table. It reads the check's last result once in the constructor. Status, message and check info
 * therefore come from the same result, and all three are null when there is none. The link field
 * arrives already prepared from the generator and is returned as given.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.internal.CheckRequest;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;

@Content(
        contentType = "server.CheckDetails",
        members = {"name", "status", "message", "checkInfo", "documentation", "centreonLink"},
        sortBy = "name",
        category = "status",
        hideFromMenu = true,
        singleResult = true)
public class MonitorCheckDetailsContent {
    private final String name;
    private final ManagedMonitorCheck managedMonitorCheck;
    private final CheckResult status;
    private final String centreonLink;

    public MonitorCheckDetailsContent(String name, ManagedMonitorCheck managedMonitorCheck, String centreonLink) {
        this.name = name;
        this.managedMonitorCheck = managedMonitorCheck;
        this.centreonLink = centreonLink;
        this.status = managedMonitorCheck.getLastCheckResult();
    }

    @Field(contentId = true)
    public String getName() {
        return name;
    }

    @Field
    public Icon getStatus() {
        // The flag is true when the check is acknowledged or disabled, the same rule the table row
        // uses.
        return status == null ? null : CheckRequest.getStatusIcon(status, managedMonitorCheck.getAcknowledged().get() || !managedMonitorCheck.getEnabled().get());
    }

    @Field
    public String getMessage() {
        return status == null ? null : status.getMessage();
    }

    @Field
    public StructuredInfo getCheckInfo() {
        // Structured detail from the captured result; null when the check has not produced a
        // result.
        return status == null ? null : status.getCheckInfo();
    }

    @Field(format = Format.CONFLUENCE)
    public String getDocumentation() {
        // Uses the managed check's own name, a separate source from the content id passed to the
        // constructor.
        return "MDP/N6Check:" + managedMonitorCheck.getName();
    }

    @Field(format = Format.CENTREON)
    public String getCentreonLink() {
        return centreonLink;
    }


}
