package com.dalnevan.util.convert;

import com.dalnevan.util.UtilsException;

import java.util.Collection;

/**
 * A converter registered in ConvertUtils for the types returned by getTypes. It turns any value
 * into one of these types, and a value of these types into a String. Single values, arrays and
 * collections each have their own entry point.
 */
public interface IConverter {

	/**
	 * Converts a value to its string form: a single value gives a String, an array an array of
	 * String, a collection a collection of String.
	 * 
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException When the value cannot be converted.
	 */
	Object stringConversion(Object value) throws UtilsException;

	/**
	 * Converts a single value to a String.
	 * 
	 * @param value Value to convert.
	 * @return Converted value, null for null.
	 * @throws UtilsException When the value cannot be converted.
	 */
	String convertToString(Object value) throws UtilsException;

	/**
	 * Converts an array to an array of String of the same depth.
	 * 
	 * @param value Array to convert.
	 * @return Converted array.
	 * @throws UtilsException When an element cannot be converted.
	 */
	Object convertArrayToString(Object value) throws UtilsException;

	/**
	 * Converts a collection to a collection of String.
	 * 
	 * @param value Collection to convert.
	 * @return Converted collection.
	 * @throws UtilsException When an element cannot be converted.
	 */
	Collection<?> convertCollectionToString(Object value) throws UtilsException;

	/**
	 * Converts a value to the given type: a single value gives an instance of it, an array an
	 * array of it, a collection a collection of it.
	 * 
	 * @param clazz Type to convert to (the element type for arrays and collections).
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException When the value cannot be converted.
	 */
	Object typeConversion(Class<?> clazz, Object value) throws UtilsException;

	/**
	 * Converts a single value to the given type.
	 * 
	 * @param <T> Type to convert to.
	 * @param clazz Class of the type to convert to.
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException When the value cannot be converted.
	 */
	<T> T convertToType(Class<T> clazz, Object value) throws UtilsException;

	/**
	 * Converts an array to an array of the given element type.
	 * 
	 * @param clazz Element type to convert to.
	 * @param value Array to convert.
	 * @return Converted array.
	 * @throws UtilsException When an element cannot be converted.
	 */
	Object convertArrayToType(Class<?> clazz, Object value) throws UtilsException;

	/**
	 * Converts a collection to a collection of the given element type.
	 * 
	 * @param clazz Element type to convert to.
	 * @param value Collection to convert.
	 * @return Converted collection.
	 * @throws UtilsException When an element cannot be converted.
	 */
	Collection<?> convertCollectionToType(Class<?> clazz, Object value) throws UtilsException;

	/**
	 * Returns the types this converter is registered for.
	 * 
	 * @return the handled types.
	 */
	Class<?>[] getTypes();
}
