package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.io.Serializable;

/**
 * A compiled property expression, evaluated on an {@link IPropertySource}. The object-based
 * overloads take the bean itself.
 */
public interface IProperty extends Serializable {

	Object get(IPropertySource source) throws UtilsException;

	/**
	 * @param instantiateAll true to create missing values on the way
	 */
	Object get(IPropertySource source, boolean instantiateAll) throws UtilsException;

	/**
	 * @return the value actually stored
	 */
	Object set(IPropertySource source, Object value) throws UtilsException;

	Object set(IPropertySource source, Object value, boolean instantiateAll) throws UtilsException;

	boolean isReadable(IPropertySource source) throws UtilsException;

	boolean isReadable(Object object) throws UtilsException;

	boolean isWriteable(IPropertySource source) throws UtilsException;

	boolean isWriteable(Object object) throws UtilsException;

	Class<?> getType(IPropertySource source) throws UtilsException;

	Class<?> getType(Object object) throws UtilsException;

	Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException;

	Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException;

	Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException;

	Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException;
}
