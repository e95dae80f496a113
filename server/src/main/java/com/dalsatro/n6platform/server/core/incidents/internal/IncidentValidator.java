package com.dalsatro.n6platform.server.core.incidents.internal;

import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;

/**
 * Returning false while the class has no tracked instances drops the class from the tracker's name
 * lookup.
 */
public interface IncidentValidator {
	/**
	 * Called before tracking a new incident
	 *
	 * @param incidentClass the class the incident belongs to
	 * @param incidentInstance the incident to check
	 * @return whether to report the incident as an instance of the given class
	 */
	boolean validate(IncidentClass incidentClass, IncidentInstance incidentInstance);
}
