/*
 * ServerApiException for invalid input whose raiseIncident returns false, so no incident is
 * raised.
 */
package com.dalsatro.n6platform.server.core.exceptions;

public class InvalidUserInput extends ServerApiException {

	public InvalidUserInput(String incidentClass, String detailsKey, String details) {
		super(incidentClass, detailsKey, details);
	}

	@Override
	public boolean raiseIncident() {
		return false;
	}
}
