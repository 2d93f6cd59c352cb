package com.dalnevan.util.convert;

import com.dalnevan.util.UtilsException;

/**
 * Converts values to String with their toString. It is also the converter ConvertUtils uses to
 * turn into a String a value whose type has no converter of its own.
 */
public class StringConverter extends AbstractConverter {

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	protected <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException {
		// String and CharSequence targets are handled by convertToType before reaching here.
		throw convertionException(value, clazz);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { String.class };
	}
}
