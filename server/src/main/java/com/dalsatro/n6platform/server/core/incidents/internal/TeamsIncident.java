/*
 * Lombok-generated data holder for the server, build and incident fields that TeamsService turns
 * into a webhook message card.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class TeamsIncident {

	private String buildNumber;
	private String deployment;
	private String incidentClassName;
	private String stackTrace;
	private String webHook;
	private String environment;
	private String host;
	private String hostUrl;

	public TeamsIncident() {
		super();
	}
}
