/*
 * Turns the incident tracker's incident classes into a monitor check, registering itself at
 * construction both as a check and as a status provider. Each run marks as alert triggers the
 * classes that require follow-up and whose first instance is older than the configured time to
 * respond. It clears that mark on every other enabled class that has a first instance, and any
 * trigger makes the result CRITICAL. The status snapshot reports how long remains before the
 * oldest pending follow-up runs past that limit.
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
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;
import com.dalsatro.n6platform.server.core.status.StatusAggregator;
import com.dalsatro.n6platform.server.core.status.StatusProvider;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class CheckServerIncidents implements MonitorCheck, StatusProvider {

	private final IncidentTrackerImpl incidentTracker;
	private final DurationConfig timeToRespond;
	private static final StructuredInfo CHECK_INFO = StructuredInfoUtils.fromMap(Collections.singletonMap("serverIncidents:" + Format.INTERNAL_LINK.getValue(), "/server/incidents"));
	
	@Inject
	public CheckServerIncidents(MonitorCheckRegistry monitorCheckRegistry, IncidentTrackerImpl incidentTracker, StatusAggregator statusAggregator,
			@ModuleProperty("Server.webconsole.checks.incidentVerificationTimeToRespond") DurationConfig timeToRespond, @ModuleProperty("Server.webconsole.checks.checkServerIncidentsEnabled") BooleanConfig enabled) {
		this.incidentTracker = incidentTracker;
		this.timeToRespond = timeToRespond;
		monitorCheckRegistry.registerCheck(this, enabled);
		statusAggregator.register(this, false);
	}
	
	@Override
	public CheckResult run() {
		long now = System.currentTimeMillis();
		List<IncidentClass> triggerAlert = new ArrayList<>();
		Iterable<IncidentClass> incidentClasses = incidentTracker.getIncidentClasses();
		// count includes every class, even disabled ones or ones without instances; followUp
		// counts only classes still inside the limit that need follow-up.
		int count = 0, followUp = 0;
		for (IncidentClass incidentClass : incidentClasses) {
			// Disabled classes and classes without a first instance keep whatever triggersAlert
			// flag they already had.
			if(incidentClass.enabled() && incidentClass.getFirstInstance() != null) {
				Date time = incidentClass.getFirstInstance().getTime();
				// Age is measured from the class's first instance, not its latest one.
				long delta = now - time.getTime();
				// Example with a one hour limit: a class needing follow-up whose first instance
				// was 90 minutes ago triggers the alert, and one from 30 minutes ago only raises
				// followUp.
				if (incidentClass.requiresFollowup() && delta >= timeToRespond.getMilliseconds()) {
					triggerAlert.add(incidentClass);
					incidentClass.setTriggersAlert(true);
				}
				else  {
					if(incidentClass.requiresFollowup()) {
						followUp++;
					}
					incidentClass.setTriggersAlert(false);
				}
			}
			count++;
		}
		// The OK message depends on whether no classes exist, none are pending, or the pending
		// ones are still within the limit.
		if (triggerAlert.isEmpty()) {
			return new CheckResult(CheckStatus.OK,
					count == 0 ? "No internal server incidents since startup." :
						followUp == 0 ? count + " internal incidents are linked to JIRA issues." :
							followUp + " internal incidents require follow up but are still within the time limit of " + timeToRespond.toString(true) + ".", 
							CHECK_INFO);
		}
		return new CheckResult(CheckStatus.CRITICAL, getMessage(triggerAlert), CHECK_INFO);
	}
		
	private String getMessage(List<IncidentClass> followUpRequired) {
			// Exactly one overdue class gets singular wording.
			return (followUpRequired.size() == 1 ? "One incident has" : followUpRequired.size() + " incidents have") + " not been linked to JIRA tickets in due time (" + timeToRespond.toString() + ")";
			
	}

	@Override
	public String getName() {
		return "check_server_incidents";
	}

	@Override
	public FunctionalArea getFunctionalArea() {
		return null;
	}

	@Override
	public Map<String, Object> getStatusSnapshot() {
		Map<String, Object> map = new HashMap<>();
		Long oldest = incidentTracker.getTimeOfOldestWithFollowUpRequired();
		if(oldest != null) {
			// Remaining ms is the limit minus the age of the oldest pending incident, e.g.
			// 3,600,000 − 1,000,000 = 2,600,000; it turns negative once overdue, and the key is
			// left out when there is no such incident.
			map.put("timeToOid", timeToRespond.getMilliseconds() - System.currentTimeMillis() + oldest);
		}
		return map;
	}

	@Override
	public String getCategory() {
		return "monitoring";
	}
}
