/*
 * Wraps one server dependency as a monitor check that reports its error state, with a link to its
 * error log for the issue period, its connect string and, when set, its account name. An OK or
 * INITIAL state gives OK. Any other state gives CRITICAL when errors in the period reach the
 * critical threshold, and WARNING below it.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal.checks;

import com.dalsatro.n6platform.server.core.content.log.ContentLogLink;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependency;
import com.dalsatro.n6platform.server.core.dependencies.ServerDependencyState;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.server.webconsole.checks.CheckResult;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.MonitorCheck;

import java.util.HashMap;
import java.util.Map;

public class CheckDependencyErrors implements MonitorCheck {

	private final ServerDependency dependency;
	
	public CheckDependencyErrors(ServerDependency dependency) {
		this.dependency = dependency;
	}
	
	@Override
	public CheckResult run() {
		Map<String, Object> map = new HashMap<>();
		// The log link is labelled and limited to the last issue period, given in milliseconds.
		map.put("errorLog:ContentLogLink", new ContentLogLink(dependency.getErrorLog().getPath(), null, null, null, null, "Last " + dependency.getIssuePeriod().toString(true), null, dependency.getIssuePeriod().getMilliseconds()));
		map.put("connectString", dependency.getConnectString());
		if(dependency.getAccountName() != null) {
			map.put("accountName", dependency.getAccountName());
		}
		if(dependency.getState() == ServerDependencyState.OK || dependency.getState() == ServerDependencyState.INITIAL) {
			return new CheckResult(CheckStatus.OK, "No errors in the last " + dependency.getIssuePeriod().toString(true), StructuredInfoUtils.fromMap(map));
		}
		else {
			// The comparison is inclusive: with a threshold of 5, 5 errors give CRITICAL and 4
			// give WARNING.
			CheckStatus checkStatus = dependency.getErrorsInIssuePeriod() >= dependency.getCriticalThreshold().get() ? CheckStatus.CRITICAL : CheckStatus.WARNING;
			return new CheckResult(checkStatus, getMessage(), StructuredInfoUtils.fromMap(map));
		}
	}

	@Override
	public String getName() {
		return dependency.getErrorCheckName();
	}

	@Override
	public FunctionalArea getFunctionalArea() {
		// Returns no functional area of its own.
		return null;
	}

	/**
	 * Message example: "3 db errors occurred in the last <period> (critical threshold: 5)", with
	 * the count and threshold read at call time.
	 */
	public String getMessage() {
		return dependency.getErrorsInIssuePeriod() + " " + dependency.getName() + " errors occurred in the last " +
				dependency.getIssuePeriod().toString(true) + " (critical threshold: " + dependency.getCriticalThreshold().get() + ")";
	}
}
