/*
 * Immutable holder for one parsed stream message: a numeric cursor, a list of entities of type T,
 * an entity type name, an after string and a timestamp. The constructor accepts nulls, and getters
 * return the same references it was given.
 */
package com.dalsatro.n6platform.datadictionary.beans.stream;

import java.time.ZonedDateTime;
import java.util.List;

public class N6Message<T> {
	private final long cursor;
	private final List<T> data;
	private final String entityType;
	private final String after;
	private final ZonedDateTime at;

	public N6Message(long cursor, List<T> data, String entityType, String after, ZonedDateTime at) {
		this.cursor = cursor;
		this.data = data;
		this.entityType = entityType;
		this.after = after;
		this.at = at;
	}

	public long getCursor() {
		return cursor;
	}

	public List<T> getData() {
		return data;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getAfter() {
		return after;
	}

	public ZonedDateTime getAt() {
		return at;
	}
}
