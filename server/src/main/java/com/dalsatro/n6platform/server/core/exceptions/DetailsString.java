/*
 * Wraps one string as structured info under a single key, "details" by default, rendered as a
 * one-entry map. equals and hashCode both compare the string and the key, null-safely, so equal
 * instances can share hash-based collections.
 */
package com.dalsatro.n6platform.server.core.exceptions;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Collections;
import java.util.Map;

public class DetailsString implements StructuredInfo {
	public final static String DETAILS = "details";
	private final String string;
	private final String detailsKey;

	public DetailsString(String string) {
		this(string, DETAILS);
	}

	public DetailsString(String string, String detailsKey) {
		this.string = string;
		this.detailsKey = detailsKey;
	}

	@Override
	public Map<String, Object> jsonObjectAsMap() {
		// singletonMap returns an immutable map and accepts a null key or value.
		return Collections.singletonMap(detailsKey, string);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DetailsString that = (DetailsString)o;

		if (detailsKey != null ? !detailsKey.equals(that.detailsKey) : that.detailsKey != null) return false;
		return string != null ? string.equals(that.string) : that.string == null;
	}

	@Override
	public int hashCode() {
		// Combines the two fields with the usual 31 multiplier; a null field contributes 0.
		int result = string != null ? string.hashCode() : 0;
		result = 31 * result + (detailsKey != null ? detailsKey.hashCode() : 0);
		return result;
	}
}
