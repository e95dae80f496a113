/*
 * Serves the occurrence detail view on demand and also validates incidents for the tracker. In its
 * constructor it registers with the content registry, creates a log for IncidentLogEvent entries
 * and installs itself as the tracker's validator. From then on each call to validate writes an
 * error-level log entry, and the tracker gets back whatever the log call returns. Each
 * subscription reads the content id and member parameters, picks the first or the last instance of
 * that class, and raises a single update.
 */
package com.dalsatro.n6platform.server.core.incidents.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.StatelessContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.content.log.LogLevel;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentValidator;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import jakarta.inject.Inject;

@Singleton
public class IncidentOccurrenceContentGenerator implements StatelessContentGenerator<IncidentOccurrenceContent, Long>,
        IncidentValidator {

    /**
     * Names of the subscription parameters read in subscribe.
     */
    public static final String CONTENT_ID = "contentId";
    public static final String MEMBER     = "member";
    public static final String FIRST_OCCURRENCE     = "firstOccurrence";

    private final IncidentTrackerImpl incidentTracker;

    private final ModuleInfoProvider moduleInfoProvider;

    private final ServerInfoProvider serverInfoProvider;

    private final ContentLog<IncidentLogEvent> log;

    @Inject
    public IncidentOccurrenceContentGenerator(IncidentTracker incidentTracker,
                                              ContentRegistry contentRegistry,
                                              ModuleInfoProvider moduleInfoProvider,
                                              ServerInfoProvider serverInfoProvider, ContentLogFactory contentLogFactory) {

        this.moduleInfoProvider = moduleInfoProvider;
        this.serverInfoProvider = serverInfoProvider;
        this.incidentTracker = (IncidentTrackerImpl) incidentTracker;
        contentRegistry.register(this);
        // The log is assigned before the validator is installed on the next line, so validate
        // never runs with this field unset.
        this.log = contentLogFactory.create(IncidentLogEvent.class, true);
        this.incidentTracker.setIncidentValidator(this);
    }

    @Override
    public Class<IncidentOccurrenceContent> getContentClass() {
        return IncidentOccurrenceContent.class;
    }

    @Override
    public void subscribe(SubscriptionContext<IncidentOccurrenceContent, Long> subscriptionContext) {
        Long id = subscriptionContext.getParameter(CONTENT_ID, Long.class);
        String member = subscriptionContext.getParameter(MEMBER, String.class);
        // Any other member, including null or "lastOccurrence", selects the last instance.
        boolean first = FIRST_OCCURRENCE.equals(member);
        IncidentClass incidentClass = incidentTracker.getIncidentClassById(id);
        // An unknown id fails this assertion, and no update is raised.
        AssertionUtils.notNull(incidentClass, "incidentClass");
        IncidentInstance incidentInstance = first ? incidentClass.getFirstInstance() : incidentClass.getLastInstance();
        subscriptionContext.raiseUpdate(new IncidentOccurrenceContent(incidentClass, incidentInstance, moduleInfoProvider, serverInfoProvider));
    }

    @Override
    public boolean validate(IncidentClass incidentClass, IncidentInstance incidentInstance) {
        // The result of log.log is passed straight back to the tracker as the validation result.
        return log.log(new IncidentLogEvent(incidentClass, incidentInstance, moduleInfoProvider), incidentInstance.getThrowable(), LogLevel.ERROR);
    }
}
