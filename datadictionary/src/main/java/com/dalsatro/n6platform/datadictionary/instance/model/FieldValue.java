/*
 * Read-only view of one field's value, pairing the field's metadata (type, array flag, name) with
 * the stored value.
 */
package com.dalsatro.n6platform.datadictionary.instance.model;

import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;

public interface FieldValue {

	public Field getField();
	
	public Type getType();
	
	public boolean isArray();
	
	public String getName();
	
	public Object getValue();
}
