/*
 * Keeps a registry of named monitor checks, serves each one over HTTP under /checks, and folds
 * their last results into one overall status that is pushed to web console channels. A scheduled
 * job and incident-linking changes both call updateOverallStatus(true), which reruns every check
 * before merging. An HTTP request runs only the requested check and then merges without rerunning
 * the others. The state shared across these paths is the check map plus atomic fields for overall
 * status, follow-up and whether the process started within the last hour. New channels get a
 * snapshot of this state at once, while later changes are broadcast only when a value differs.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentLinkingListener;
import com.dalsatro.n6platform.server.core.incidents.internal.IncidentTrackerImpl;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ChannelListener;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ChannelManager;
import com.dalsatro.n6platform.server.webconsole.channel.internal.ContentChannel;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheck;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheckRegistry;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@Singleton
public class MonitorCheckRegistryImpl implements MonitorCheckRegistry, RequestHandler, IncidentLinkingListener {

	/**
	 * Keyed by check name; registering a second check under the same name replaces the first.
	 */
	private final ConcurrentMap<String, ManagedMonitorCheck> checkMap = new ConcurrentHashMap<>();
	public static final String FUNCTIONAL_AREA = "Monitoring Checks";
	private final IncidentTrackerImpl incidentTracker;
	private final ServerInfoProvider serverInfoProvider;
	private final WebConsoleHttpServer webConsoleHttpServer;
	private final WebConsoleProvider webConsoleProvider;
	private final ChannelManager channelManager;  
	private final FunctionalArea functionalArea;
	private final String checkPageLink;
	/**
	 * Stays null until the first updateOverallStatus call, so channels created before then receive
	 * a null status.
	 */
	private final AtomicReference<CheckStatus> overallStatus = new AtomicReference<>();
	/**
	 * Holds the follow-up value last broadcast; updateOverallStatus compares against it to decide
	 * whether to broadcast again.
	 */
	private final AtomicBoolean followupRequired = new AtomicBoolean();
	private final ContentLog<CheckRequest> checkRequestLog;
	/**
	 * Starts true and is switched to false once, by the first update after the JVM has run over an
	 * hour; nothing sets it back.
	 */
	private final AtomicBoolean startedWithinLastHour = new AtomicBoolean(true);

	@Inject
	public MonitorCheckRegistryImpl(IncidentTrackerImpl incidentTracker, ServerInfoProvider serverInfoProvider,
			JobScheduler jobScheduler, WebConsoleHttpServer webConsoleHttpServer, WebConsoleProvider webConsoleProvider,
                    ChannelManager channelManager, ContentLogFactory contentLogFactory,
                    @ModuleProperty("Server.webconsole.checks.checkReportInterval") DurationConfig checkReportInterval) {
		this.incidentTracker = incidentTracker;
		this.serverInfoProvider = serverInfoProvider;
		this.webConsoleHttpServer = webConsoleHttpServer;
		this.webConsoleProvider = webConsoleProvider;
		this.channelManager = channelManager;
		
		// Runs the report job from an initial delay of 0 at the configured interval; each run
		// reruns all checks and recomputes the overall status.
		jobScheduler.scheduleAtFixedRate(new ChecksReportJob(), 0, checkReportInterval, null, new BooleanConfig(true));
				
		functionalArea = new FunctionalArea(FUNCTIONAL_AREA, "/server/images/monitoring.png", "Centreon application monitoring");
		incidentTracker.registerFunctionalArea(functionalArea);
		
		checkPageLink = "http://" + serverInfoProvider.getHost() + ":" + serverInfoProvider.getWebConsolePort() +
                "/server/checks";
		webConsoleHttpServer.addHandler("/checks", this);
		channelManager.addListener(new ChannelListener() {
			@Override
			public void channelDelete(String channelId) {}
			@Override
			public void channelCreated(String channelId, ContentChannel contentChannel) {
				// The snapshot for a new channel reads the tracker's follow-up state live rather
				// than the cached followupRequired field.
				boolean currentFollowupRequired = incidentTracker.followupRequired();
				contentChannel.offer(new CheckStatusEvent(overallStatus.get(), currentFollowupRequired, startedWithinLastHour.get()));
			}
		});
		
		incidentTracker.addIncidentLinkingListener(this);
		checkRequestLog = contentLogFactory.create(CheckRequest.class, true);
	}
	
	@Override
	public void registerCheck(MonitorCheck monitorCheck, BooleanConfig enabled) {
		registerCheck(monitorCheck, enabled, monitorCheck.getClass());
	}

	@Override
	public void registerCheck(MonitorCheck monitorCheck, BooleanConfig enabled, Class<?> moduleClass) {
		// The name is both the map key and part of the page path, so it must not be null.
		AssertionUtils.notNull(monitorCheck.getName(), "MonitorCheck name");
		checkMap.put(monitorCheck.getName(), new ManagedMonitorCheck(monitorCheck, enabled, incidentTracker, moduleClass, checkRequestLog));
		webConsoleHttpServer.addPathToPageTemplateMapping("/server/checks/" + monitorCheck.getName());
	}

	@Override
	public Set<String> getCheckNames() {
		// Returns the map's live key set view, so later registrations show up in it.
		return checkMap.keySet();
	}
	
	@Override
	public ManagedMonitorCheck getCheck(String jobName) {
		return checkMap.get(jobName);
	}
	
	public CheckStatus getOverallStatus() {
		return overallStatus.get();
	}
	
	@Override
	public boolean handle(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The check name is whatever follows the first '/' of the path info, e.g.
			// "/check_server_incidents" gives "check_server_incidents".
			int index = request.getPathInfo().indexOf('/');
			String checkName = request.getPathInfo().substring(index + 1);
			ManagedMonitorCheck managedMonitorCheck = checkMap.get(checkName);
			if(managedMonitorCheck == null) {
				// An unknown name returns false, leaving the request unhandled by this handler.
				return false;
			}
			// Runs the check with the caller's remote host; the body reads "STATUS: message.
			// Application: name node on env. More Info: link?id=name."
			CheckResult result = managedMonitorCheck.run(request.getRemoteHost());
			ServletOutputStream outputStream = response.getOutputStream();
			outputStream.print(result.getCheckStatus() + ": ");
			if (result.getMessage() != null) {
				outputStream.print(result.getMessage());
			}
			outputStream.print(". Application: " + serverInfoProvider.getLogicalName() + " " + serverInfoProvider.getClusterNodeName() + " on " + serverInfoProvider.getEnvironment());
			outputStream.print(". More Info: " + checkPageLink + "?id=" + checkName + ".");
			// Re-merges the overall status using this fresh result and the other checks' stored
			// results.
			updateOverallStatus(false);
		}
		catch (Throwable t) {
			// Any failure, including a null path info, is tracked as an incident and answered with
			// 500; true is still returned because the request was dealt with here.
			incidentTracker.track(MonitorCheckRegistryImpl.class, IncidentUtil.getRootCauseName(t) + " while handling check request", null, functionalArea, t);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return true; 
	}

	@Override
	public FunctionalArea getFunctionalArea() {
		return functionalArea;
	}
	
	public void updateOverallStatus(boolean refreshChecks) {
		if (refreshChecks) {
			for (ManagedMonitorCheck managedMonitorCheck : checkMap.values()) {
				managedMonitorCheck.run(null);
			}
		}
		// Merging starts from OK and folds in each stored result; checks with no result yet are
		// skipped, so an empty map gives OK.
		CheckStatus checkStatus = CheckStatus.OK;
		for (ManagedMonitorCheck managedMonitorCheck : checkMap.values()) {
			CheckResult checkResult = managedMonitorCheck.getLastCheckResult();
			if (checkResult != null) {
				checkStatus = checkStatus.merge(checkResult.getCheckStatus());
			}
		}
		boolean followUpRequired = incidentTracker.followupRequired();
		// True only on the one update that first sees the JVM past an hour while the flag is still
		// set, which forces a broadcast of the changed flag.
		boolean updateStartedInfo = startedWithinLastHour.get() && runningForOverAnHour();
		if (updateStartedInfo) {
			startedWithinLastHour.set(false);
		}
		// Broadcasts only when status, follow-up or the started flag changed; the overall status
		// is stored afterwards in every case, while the follow-up field is stored only on
		// broadcast.
		if (overallStatus.get() != checkStatus || followupRequired.get() != followUpRequired || updateStartedInfo) {
		
			channelManager.broadcastEvent(new CheckStatusEvent(checkStatus, followUpRequired, startedWithinLastHour.get()));
			followupRequired.set(followUpRequired);
		}
		overallStatus.set(checkStatus);
	}
	
	protected boolean runningForOverAnHour() {
		// Compares wall-clock time with the JVM start time from the runtime MXBean; one hour is
		// 3,600,000 ms.
		return System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime() > 60 * 60 * 1000;
	}

	@Override
	public void linkingChanged() {
		// A change in incident linking can alter check results and follow-up state, so all checks
		// are rerun.
		updateOverallStatus(true);
	}	

	/**
	 * Scheduled job that drives the periodic full refresh.
	 */
	private class ChecksReportJob implements Job {

		@Override
		public String getName() {
			return "Monitor check runner";
		}

		@Override
		public JobResult run() {
			updateOverallStatus(true);
			return JobResults.success();
		}

		@Override
		public FunctionalArea getFunctionalArea() {
			// The job is reported under the web console's functional area, not the registry's own.
			return webConsoleProvider.getWebconsole();
		}
		
	}
}
