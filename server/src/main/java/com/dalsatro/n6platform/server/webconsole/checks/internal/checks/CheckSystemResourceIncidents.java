/*
 * Reports CRITICAL when any enabled class judged a system resource incident by
 * IncidentClassResolver.INS had its last instance within the configured alert period. Each such
 * class is listed with its name, count and last occurrence. When no class matches, the result is
 * OK, and the check registers itself at construction.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.checks;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClass;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentClassResolver;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;

import java.util.Collections;

@Singleton
public class CheckSystemResourceIncidents implements MonitorCheck {

	private static final StructuredInfo CHECK_INFO = StructuredInfoUtils.fromMap(Collections.singletonMap("serverIncidents:" + Format.INTERNAL_LINK.getValue(), "/server/incidents"));
	
	private final IncidentTrackerImpl incidentTracker;
	private final DurationConfig alertPeriod;

	@Inject
	public CheckSystemResourceIncidents(MonitorCheckRegistry monitorCheckRegistry, IncidentTrackerImpl incidentTracker,
			@ModuleProperty("Server.webconsole.checks.checkSystemResourcesIncidentsEnabled") BooleanConfig enabled,
			@ModuleProperty("Server.webconsole.checks.checkSystemResourcesAlertPeriod") DurationConfig alertPeriod) {
		this.incidentTracker = incidentTracker;
		this.alertPeriod = alertPeriod;
		monitorCheckRegistry.registerCheck(this, enabled);
	}

	@Override
	public CheckResult run() {
		Iterable<IncidentClass> incidentClasses = incidentTracker.getIncidentClasses();
		StringBuilder message = new StringBuilder(); 
		boolean first = true;
		// Numbering starts at 1 and advances only for classes that match.
		int incidentCnt = 1;
		for(IncidentClass incidentClass : incidentClasses) {
			// Recency uses the last instance and is strict, so an instance exactly one period old
			// no longer counts.
			if(incidentClass.enabled() && incidentClass.getLastInstance() != null && 
					IncidentClassResolver.INS.isSystemResourceIncident(incidentClass) &&
					System.currentTimeMillis() - incidentClass.getLastInstance().getTime().getTime() < alertPeriod.getMilliseconds()) {
				// Entries are joined by ". ", e.g. "incident 1 : A, count: 3, lastOccur: <time>.
				// incident 2 : B, ...".
				if(first) {
					first = false;
				}
				else  {
					message.append(". ");
				}
				message.append("incident ").append(incidentCnt++).append(" : ").append(incidentClass.getName());
				message.append(", count: ").append(incidentClass.getCount());
				message.append(", lastOccur: ").append(incidentClass.getLastInstance().getTime());
			}
		}
		// An empty message means no class matched.
		if(message.length() == 0) {
			return new CheckResult(CheckStatus.OK, "No system resource errors in " + alertPeriod.toString(), CHECK_INFO);
		}
		return new CheckResult(CheckStatus.CRITICAL, message.toString(), CHECK_INFO);
	}

	@Override
	public String getName() {
		return "check_server_system_resources";
	}

	@Override
	public FunctionalArea getFunctionalArea() {
		return null;
	}
}
