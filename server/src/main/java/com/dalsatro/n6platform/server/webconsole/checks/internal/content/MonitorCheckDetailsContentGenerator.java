/*
 * Produces the details content for one check on a timer. Each subscription names the check in its
 * "contentId" parameter, and contentForId serves direct lookups by name. The constructor registers
 * the generator with the content registry. Every build reads the link template from configuration
 * again and fills in host, user and check name, so a configuration change appears on the next
 * update.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
import com.dalsatro.n6platform.server.webconsole.checks.internal.ManagedMonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.internal.MonitorCheckRegistryImpl;
import com.dalsatro.n6platform.util.basic.StringUtils;

import jakarta.inject.Inject;

import java.util.HashMap;

@Singleton
public class MonitorCheckDetailsContentGenerator implements TimerBasedContentGenerator<MonitorCheckDetailsContent, String>, ContentForIdProvider<MonitorCheckDetailsContent, String> {
    /**
     * Subscription parameter that update reads to learn which check to show.
     */
    public static final String CONTENT_ID = "contentId";

    private final MonitorCheckRegistryImpl monitorCheckRegistry;
    private final StringConfig centreon;
    /**
     * First dot-separated label of the server host, computed once, e.g. "a.b.c" gives "a"; empty
     * when the host is null.
     */
    private final String hostFirst;

    @Inject
    public MonitorCheckDetailsContentGenerator(MonitorCheckRegistryImpl monitorCheckRegistry, ContentRegistry contentRegistry, ServerInfoProvider serverInfoProvider, @ModuleProperty("Server.core.centreonLink") StringConfig centreon) {
        this.monitorCheckRegistry = monitorCheckRegistry;
        this.centreon = centreon;
        contentRegistry.register(this);
        hostFirst = serverInfoProvider.getHost() == null ? "" : StringUtils.split(serverInfoProvider.getHost(), '.').get(0);
    }

    @Override
    public Class<MonitorCheckDetailsContent> getContentClass() {
        return MonitorCheckDetailsContent.class;
    }

    @Override
    public void update(SubscriptionContext<MonitorCheckDetailsContent, String> subscriptionContext) {
        String checkName = subscriptionContext.getParameter(CONTENT_ID, String.class);
        // The result is raised even when null, so an unknown check name produces an update with no
        // content.
        subscriptionContext.raiseUpdate(contentForId(checkName));
    }

    @Override
    public MonitorCheckDetailsContent contentForId(String checkName) {
        ManagedMonitorCheck check = monitorCheckRegistry.getCheck(checkName);
        if (check != null) {
            String centreonLink = centreon.get();
            // An empty template is passed on unchanged and substitution is skipped.
            if (!centreonLink.isEmpty()) {
                HashMap<String, String> variables = new HashMap<>();
                variables.put("host", hostFirst);
                // The user is the JVM's user.name system property, the account running this
                // process.
                variables.put("user", System.getProperty("user.name"));
                variables.put("checkName", checkName);
                // Placeholder syntax inside the template is whatever
                // StringUtils.substituteVariables expects for these three keys.
                centreonLink = StringUtils.substituteVariables(centreonLink, variables);
            }
            return new MonitorCheckDetailsContent(checkName, check, centreonLink);
        }
        return null;
    }
}
