package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.lang.reflect.Field;

/**
 * Reads and writes one field of an object (<code>null</code> for a static field).
 */
public interface IFieldAccessor {

	Object get(Object object) throws UtilsException;

	void set(Object object, Object value) throws UtilsException;

	Field getField();
}
