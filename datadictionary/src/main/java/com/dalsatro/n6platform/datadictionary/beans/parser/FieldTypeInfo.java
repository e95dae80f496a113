/*
 * Immutable result of inspecting a bean property's Java type: a dictionary type name, reference,
 * list and primitive flags, and a bean class; the parser uses the name and the list flag to pick
 * and check field classes.
 */
package com.dalsatro.n6platform.datadictionary.beans.parser;

public class FieldTypeInfo {
	private final String type;
	private final boolean reference;
	private final boolean list;
	private final boolean primitive;
	private final Class<?> bean;

	FieldTypeInfo(String type, boolean reference, boolean list, boolean primitive, Class<?> bean) {
		this.type = type;
		this.reference = reference;
		this.list = list;
		this.primitive = primitive;
		this.bean = bean;
	}

	public String getType() {
		return type;
	}

	public boolean isReference() {
		return reference;
	}

	public boolean isList() {
		return list;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public Class<?> getBean() {
		return bean;
	}
}
