/*
 * Turns one incident class into a row of the incidents status table, which the content framework
 * reads through the annotated getters named in the members list. The first and last instances are
 * captured once in the constructor, so a row's occurrence dates stay fixed even if the class
 * records more instances later. The check column is worked out from the class's alert state and
 * its issue link, and the enable column returns a new boolean config whose changes are written
 * back to the class.
 */
package com.dalsatro.n6platform.server.core.incidents.internal.content;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows are sorted by functional area, then by name.
 */
@Content(contentType = "server.Incidents",
        members = {"id","functionalArea", "name","firstOccurrence", "lastOccurrence", "count","issue", "linkIssue","state","check","enable"},
        sortBy = {"functionalArea", "name"}, category = "status")
public class IncidentClassContent {
    private final IncidentClass incidentClass;
    // Taken from the class at construction and may be null; the occurrence getters then return a
    // null date.
    private final IncidentInstance firstInstance;
    private final IncidentInstance lastInstance;

    // Returned by getCheck whenever the class triggers an alert, ahead of the unlinked check.
    public static final Icon CRITICAL = new Icon("CRITICAL", "/server/images/critical" +
            ".png", "Incident has not been linked to an issue within specified time range");

    public static final Icon REQUIRED_FOLLOWUP = new Icon("Unlinked", "/server/images/followup" +
            ".png", "This incident has not yet been linked to a JIRA ticket.");

    // This id is what both generators look up through the tracker's getIncidentClassById.
    @Field(contentId = true, hidden = true)
    public long getId() {
        return incidentClass.getId();
    }

    public IncidentClassContent(IncidentClass incidentClass) {
        this.incidentClass = incidentClass;
        firstInstance = incidentClass.getFirstInstance();
        lastInstance = incidentClass.getLastInstance();
    }

    @Field(width = 200, caption = "impact", format = Format.ICON)
    public List<Icon> getFunctionalArea() {
        // Holds one icon per functional area, in the order the class returns them; a class with no
        // areas gives an empty list.
        List<Icon> icons = new ArrayList<>();
        for (FunctionalArea functionalArea : incidentClass.getFunctionalAreas()) {
            icons.add(functionalArea.getIcon());
        }
        return icons;
    }

    public String getName() {
        return incidentClass.getName();
    }

    // The occurrence view's subscribe opens the first instance only when the member is
    // "firstOccurrence", so this column shows the first instance and the last-occurrence column
    // shows the last.
    @Field(detailsContentType = "server.IncidentOccurrence", detailsTitleMember = "name", width = 180)
    public Date getFirstOccurrence() {
        return firstInstance == null ? null : firstInstance.getTime();
    }

    @Field(detailsContentType = "server.IncidentOccurrence", detailsTitleMember = "name", width = 180)
    public Date getLastOccurrence() {
        return lastInstance == null ? null : lastInstance.getTime();
    }

    @Field
    public long getCount() {
        return incidentClass.getCount();
    }

    @Field(hidden = true)
    public String getState() {
        return incidentClass.getState().toString();
    }

    @Field(format = Format.JIRA)
    public String getIssue() {
        // This reads the same config that getLinkIssue exposes, so a link edited there shows here
        // the next time the row is read.
        return incidentClass.getJiraIssue().get();
    }

    @Field
    public StringConfig getLinkIssue() {
        return incidentClass.getJiraIssue();
    }

    @Field
    public Icon getCheck() {
        // Alerting classes show CRITICAL whether or not they are linked; otherwise an issue of
        // null or "" gives REQUIRED_FOLLOWUP and any other text gives Icon.EMPTY.
        if (incidentClass.triggersAlert()) {
            return CRITICAL;
        }
        return incidentClass.getJiraIssue().get() == null || incidentClass.getJiraIssue().get().isEmpty() ? REQUIRED_FOLLOWUP : Icon.EMPTY;
    }

    @Field
    public BooleanConfig enable() {
        // Each call makes a new config seeded with the current flag, so listeners never pile up on
        // a shared object.
        BooleanConfig booleanConfig = new BooleanConfig(incidentClass.enabled());
        booleanConfig.addListener(() -> incidentClass.setEnabled(booleanConfig.get()));
        return booleanConfig;
    }
}
