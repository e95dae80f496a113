/*
 * Builds one entry of the incidents log from an incident class and one of its instances. The
 * instance's details are copied into a map once, in the constructor, and class information for the
 * reporter and the responsible party is added to the same map.
 */
package com.dalsatro.n6platform.server.core.incidents.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;

import java.util.HashMap;
import java.util.Map;

@Content(contentType = "server.IncidentsLog", members = {"incidentClass", "details", "stackTrace"},
        category = "status")
public class IncidentLogEvent {
    private final IncidentClass incidentClass;
    private final IncidentInstance incidentInstance;
    private final Map<String, Object> details;

    public IncidentLogEvent(IncidentClass incidentClass, IncidentInstance incidentInstance, ModuleInfoProvider moduleInfoProvider) {
        this.incidentClass = incidentClass;
        this.incidentInstance = incidentInstance;
        this.details = new HashMap<>();
        // If the instance has no details, the map holds only the two class-info entries.
        if (incidentInstance.getDetails() != null) {
            details.putAll(incidentInstance.getDetails().jsonObjectAsMap());
        }
        // These puts run after the copy, so a detail with the same key is overwritten by the class
        // info.
        this.details.put("reporter:ClassInfo", moduleInfoProvider.getClassInfo(incidentInstance.getReporter()));
        this.details.put("responsible:ClassInfo", moduleInfoProvider.getClassInfo(incidentInstance.getResponsible()));
    }

    @Field(width = 350)
    public String getIncidentClass() {
        return incidentClass.getName();
    }

    @Field(format = Format.STRUCTURED_INFO, width = 350)
    public Map<String, Object> getDetails() {
        return details;
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        // Null when the instance carries no throwable, so the column stays empty.
        return incidentInstance.getThrowable() == null ? null : ContentUtils.getStackTraceString(incidentInstance.getThrowable());
    }
}
