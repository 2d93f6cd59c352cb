package com.dalnevan.util.convert;

import com.dalnevan.util.UtilsException;

/**
 * Converts enum constants to and from their names. Registered for Enum, it serves every enum type
 * through ConvertUtils.lookup.
 */
public class EnumConverter extends AbstractConverter {

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToString(java.lang.Object)
	 */
	@Override
	protected String internalConvertToString(Object value) throws UtilsException {
		if (value instanceof Enum<?>) {
			return ((Enum<?>) value).name();
		}
		return super.internalConvertToString(value);
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException {
		if (!clazz.isEnum()) {
			throw convertionException(value, clazz);
		}
		String name = ConvertUtils.getDefaultInstance().toString(value).trim();
		try {
			return (T) Enum.valueOf((Class) clazz, name);
		} catch (IllegalArgumentException e) {
			throw convertionException(value, clazz, e);
		}
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { Enum.class };
	}
}
