/*
 * Single-result detail view of one incident instance, reached from the occurrence columns rather
 * than from the menu. The constructor builds the parameters for raising a new ticket once, while
 * the other getters read the instance on every call and resolve the reporter and the responsible
 * party through the module info provider. The time of the instance serves as the content id.
 */
package com.dalsatro.n6platform.server.core.incidents.internal.content;

import com.dalsatro.n6platform.server.core.config.ClassInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.util.date.DateFormatter;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@Content(contentType = "server.IncidentOccurrence",
        members = {"time", "details", "reporter", "responsible", "raiseJira", "stackTrace"},
        category = "status", singleResult = true, hideFromMenu = true)
public class IncidentOccurrenceContent {
    private final IncidentClass incidentClass;
    private final IncidentInstance incidentInstance;
    private final ModuleInfoProvider moduleInfoProvider;
    private final Map<String, Object> createJiraInfo;


    public IncidentOccurrenceContent(IncidentClass incidentClass, IncidentInstance incidentInstance,
                                     ModuleInfoProvider moduleInfoProvider,
                                     ServerInfoProvider serverInfoProvider){
        this.incidentClass = incidentClass;
        this.incidentInstance = incidentInstance;
        this.moduleInfoProvider = moduleInfoProvider;
        // This must come after incidentClass is assigned, because createJiraParameters reads that
        // field for the class name.
        this.createJiraInfo = createJiraParameters(incidentInstance, serverInfoProvider);
    }

    private Map<String, Object> createJiraParameters(IncidentInstance incidentInstance,
                                                     ServerInfoProvider serverInfoProvider) {
        // The map keeps its keys in insertion order; "details" and "stacktrace" are present only
        // when the instance has details or a throwable, so whatever uses the map must allow for
        // them being absent.
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("incidentClass", incidentClass.getName());
        variables.put("logicalName", serverInfoProvider.getLogicalName());
        variables.put("environment", serverInfoProvider.getEnvironment().get());
        variables.put("time", DateFormatter.formatDateTimeRfc1123(incidentInstance.getTime()));
        variables.put("buildInfo", serverInfoProvider.getBuildNumber());
        variables.put("hostPort", "http://" + serverInfoProvider.getHost() + ":" + serverInfoProvider.getWebConsolePort());
        variables.put("reporter", incidentInstance.getReporter().getName());
        if (incidentInstance.getDetails() != null) {
            // The details are stored as a JSON string, while getDetails returns the structured
            // object.
            variables.put("details", JSON.serializeObject(incidentInstance.getDetails()));
        }
        if (incidentInstance.getThrowable() != null) {
            variables.put("stacktrace", "\n" + ContentUtils.getStackTraceString(incidentInstance.getThrowable()));
        }
        return variables;
    }

    @Field(contentId = true)
    public Date getTime() {
        return incidentInstance.getTime();
    }

    public ClassInfo getResponsible() {
        return moduleInfoProvider.getClassInfo(incidentInstance.getResponsible());
    }

    public ClassInfo getReporter() {
        return moduleInfoProvider.getClassInfo(incidentInstance.getReporter());
    }

    public StructuredInfo getDetails() {
        return incidentInstance.getDetails();
    }
    
    @Field(format = Format.RAISE_JIRA, caption = "raise new Jira ticket")
    public Map<String, Object> getRaiseJira(){
    	// The same map built at construction is returned on every call.
    	return createJiraInfo;
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        Throwable throwable = incidentInstance.getThrowable();
        return throwable == null ? null : ContentUtils.getStackTraceString(incidentInstance.getThrowable());
    }
}
