/*
 * Unchecked base exception that carries an incident class plus one optional key/value detail.
 * Every constructor chains to the four-argument one. That constructor builds the message from the
 * class and the detail, and uses "Unclassified" when the class is null. jsonObjectAsMap exposes
 * the detail only when the message holds more than the bare class.
 */
package com.dalsatro.n6platform.server.core.exceptions;

import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseN6Exception extends RuntimeException implements N6Exception {
	private final String incidentClass;
	private final String detailsKey;
	private final String detailsValue;

	public BaseN6Exception(String incidentClass, Throwable cause) {
		// Passing the incident class as the message makes eval see a detail equal to the class, so
		// the message is the bare class and no detail is exported.
		this(incidentClass, cause, incidentClass);
	}

	public BaseN6Exception(String incidentClass, Throwable cause, String message) {
		this(incidentClass, cause, "details", message);
	}

	public BaseN6Exception(String incidentClass, Throwable cause, String detailsKey, String detailsValue) {
		// For example, ("Timeout", cause, "host", "db1") gives the message "Timeout, host:db1".
		super(incidentClass == null ? "Unclassified" : eval(incidentClass, detailsKey, detailsValue), cause);
		this.incidentClass = incidentClass == null ? "Unclassified" : incidentClass;
		this.detailsKey = detailsKey;
		this.detailsValue = detailsValue;
	}

	private static String eval(String incidentClass, String detailsKey, String detailsValue) {
		// A null detail value, or one equal to the class, yields the bare class.
		return incidentClass.equals(detailsValue) || detailsValue == null ? incidentClass : incidentClass + ", " + detailsKey + ":" + detailsValue;
	}

	@Override
	public String getIncidentClass() {
		return incidentClass;
	}

	@Override
	public Map<String, Object> jsonObjectAsMap() {
		Map<String, Object> map = new HashMap<>();
		String          message = getMessage();

		// The message differs from the class only when eval appended a detail. A null incident
		// class gives the message "Unclassified", which equals the stored field, so the map stays
		// empty.
		if (!incidentClass.equals(message) && message != null && detailsKey != null) {
			map.put(detailsKey, detailsValue);
		}

		return map;
	}

	@Override
	public boolean raiseIncident() {
		return true;
	}

	@Override
	public boolean triggeredByInterrupt() {
		// Delegates to ExceptionUtils.containsException, looking for InterruptedException in this
		// exception.
		return ExceptionUtils.containsException(this, InterruptedException.class);
	}
}
