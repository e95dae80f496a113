/*
 * Singleton that creates the web console functional area and registers it with the incident
 * tracker in its constructor, so the area can be looked up by name once this provider is injected;
 * getWebconsole returns that same instance.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;

@Singleton
public class WebConsoleProviderImpl implements WebConsoleProvider {

	public static final String WEBCONSOLE = "Web Console";

	private final FunctionalArea functionalArea = new FunctionalArea(
			WEBCONSOLE,
			"/server/images/webconsole.png",
			"The server web application");

	@Inject
	public WebConsoleProviderImpl(IncidentTracker incidentTracker) {
		incidentTracker.registerFunctionalArea(functionalArea);
	}

	@Override
	public FunctionalArea getWebconsole() {
		return functionalArea;
	}

}
