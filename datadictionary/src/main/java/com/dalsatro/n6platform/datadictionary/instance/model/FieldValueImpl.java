/*
 * Immutable FieldValue that keeps a field and its value, answering type, array flag and name by
 * reading them from the field.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

public class FieldValueImpl implements FieldValue {
	private final Field field;
	private final Object value;
	
	public FieldValueImpl(Field field, Object value) {
		this.field = field;
		this.value = value;
	}
	
	@Override
	public Field getField() {
		return field;
	}
	
	@Override
	public Type getType() {
		// These getters call through the field on each use, so a null field makes them throw
		// NullPointerException.
		return field.getType();
	}

	@Override
	public boolean isArray() {
		return field.isArray();
	}

	@Override
	public String getName() {
		return field.getName();
	}

	@Override
	public Object getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "FieldValueImpl{" +
				"field=" + field +
				", value=" + value +
				'}';
	}
}
