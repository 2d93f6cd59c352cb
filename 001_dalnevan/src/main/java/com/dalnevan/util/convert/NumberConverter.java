package com.dalnevan.util.convert;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.UtilsException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts values to the primitive number types, their wrappers, BigInteger, BigDecimal and
 * Number. Other values are read from their text form. Integral targets drop the fraction, and a
 * value out of the target's range is an error. A Number target gets a BigDecimal.
 */
public class NumberConverter extends AbstractConverter {

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#typeConversion(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object typeConversion(Class<?> clazz, Object value) throws UtilsException {
		// A null value for a primitive target yields the primitive default, because a primitive
		// cannot hold null.
		if (value == null && clazz.isPrimitive()) {
			return MBeanUtils.getWrapper(clazz).cast(MBeanUtils.getDefaultPrimitiveValue(clazz));
		}
		return super.typeConversion(clazz, value);
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	protected <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException {
		// Floating targets take the value of any Number as is, so NaN and infinities pass.
		if (value instanceof Number && clazz == Double.class) {
			return clazz.cast(Double.valueOf(((Number) value).doubleValue()));
		} else if (value instanceof Number && clazz == Float.class) {
			return clazz.cast(Float.valueOf(((Number) value).floatValue()));
		}
		try {
			BigDecimal decimal;
			if (value instanceof BigDecimal) {
				decimal = (BigDecimal) value;
			} else if (value instanceof BigInteger) {
				decimal = new BigDecimal((BigInteger) value);
			} else if (value instanceof Double || value instanceof Float) {
				decimal = new BigDecimal(value.toString());
			} else if (value instanceof Number) {
				decimal = BigDecimal.valueOf(((Number) value).longValue());
			} else {
				decimal = new BigDecimal(ConvertUtils.getDefaultInstance().toString(value).trim());
			}

			if (clazz == BigDecimal.class || clazz == Number.class) {
				return clazz.cast(decimal);
			} else if (clazz == Double.class) {
				return clazz.cast(Double.valueOf(decimal.doubleValue()));
			} else if (clazz == Float.class) {
				return clazz.cast(Float.valueOf(decimal.floatValue()));
			}
			BigInteger integral = decimal.toBigInteger();
			if (clazz == BigInteger.class) {
				return clazz.cast(integral);
			} else if (clazz == Long.class) {
				return clazz.cast(Long.valueOf(integral.longValueExact()));
			} else if (clazz == Integer.class) {
				return clazz.cast(Integer.valueOf(integral.intValueExact()));
			} else if (clazz == Short.class) {
				return clazz.cast(Short.valueOf(integral.shortValueExact()));
			} else if (clazz == Byte.class) {
				return clazz.cast(Byte.valueOf(integral.byteValueExact()));
			}
		} catch (NumberFormatException e) {
			throw convertionException(value, clazz, e);
		} catch (ArithmeticException e) {
			throw convertionException(value, clazz, e);
		}
		throw convertionException(value, clazz);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { Byte.TYPE, Byte.class, Short.TYPE, Short.class, Integer.TYPE, Integer.class, Long.TYPE,
				Long.class, Float.TYPE, Float.class, Double.TYPE, Double.class, BigInteger.class, BigDecimal.class,
				Number.class };
	}
}
