/*
 * Turns a value into a String, or into a requested type, by sorting nulls, arrays and collections
 * before single values reach hooks that subclasses override. stringConversion and typeConversion
 * are the entry points: they send arrays and Collections to the array and collection methods,
 * which call back into the entry points for each element, so nested arrays and collections are
 * converted recursively. Single values pass through convertToString or convertToType, which handle
 * null and trivial cases and then delegate to internalConvertToString (toString by default) or the
 * abstract internalConvertToType. Loading the class runs a licence check that throws
 * LicenceException if it fails.
 */
package com.dalnevan.util.convert;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.lang.reflect.Array;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;

import javax.crypto.Cipher;

public abstract class AbstractConverter implements IConverter {

	/** Logger. */
	private static final Log LOG = LogFactory.getLog(AbstractConverter.class.getName());

	/** Flag for a full licence. */
	private static final boolean __LICENCE_FULL = false;

	/** Variable for the date when the licence ends. */
	private static long __LICENCE_ENDS = 0;

	/** Variable for the licence version. */
	private static final String __LICENCE_VERSION = "1.x";

	/**
	 * When this class is loaded a security mechanism is activated.
	 */
	static {
		// Decrypts LicenceHelper.LC2 with the embedded RSA public key. Any failure other than a
		// LicenceException is wrapped as an invalid-licence LicenceException, and an exception
		// thrown from a static initializer makes loading the class fail.
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final char[] keyChars = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray();
			final PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(keyChars)));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			String licenceText = new String(cipher.doFinal(LicenceHelper.LC2));
			if (!licenceText.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// The expiry is the text after the last "###", parsed as a long and later compared
			// with System.currentTimeMillis(). For example, "...###1000" gives 1000. Without the
			// marker __LICENCE_ENDS stays 0, which checkLicence treats as no expiry.
			int begin = licenceText.lastIndexOf("###");
			if (begin >= 0) {
				__LICENCE_ENDS = Long.parseLong(licenceText.substring(begin + "###".length()));
			}
			// The version is the part of LC1 between its first and last '|'; for example,
			// "a|1.x|b" yields "1.x". If LC1 has no '|', substring throws, and the generic catch
			// reports that as an invalid licence.
			if (!__LICENCE_VERSION.equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			// The expiry is checked only after the prefix and version checks have passed.
			checkLicence();
			LicenceHelper.printLicence(licenceText);
		} catch (LicenceException le) {
			// LicenceException is rethrown unchanged so that its specific message (version,
			// expired) is not replaced by the generic invalid-licence wrapper below.
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * @see com.dalnevan.util.convert.IConverter#stringConversion(java.lang.Object)
	 */
	@Override
	public Object stringConversion(Object value) throws UtilsException {
		// Arrays are tested before Collections, and a null goes to convertToString, which returns
		// null.
		if (value == null) {
			return this.convertToString(null);
		} else if (value.getClass().isArray()) {
			return convertArrayToString(value);
		} else if (Collection.class.isAssignableFrom(value.getClass())) {
			return convertCollectionToString(value);
		}
		return this.convertToString(value);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertToString(java.lang.Object)
	 */
	@Override
	public String convertToString(Object value) throws UtilsException {
		if (value == null) {
			LOG.debug("Converting null to String - Returning null.");
			return null;
		} else if (value instanceof String) {
			LOG.debug("Converting String to String - Returning same Object.");
			return (String) value;
		}
		// The debug message is built only when debug logging is on, which avoids calling
		// value.toString() otherwise.
		if (LOG.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder("Converting Object of Class ");
			msg.append(value.getClass());
			msg.append(" to String - Value: ");
			msg.append(value);
			LOG.debug(msg.toString());
		}
		return internalConvertToString(value);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertArrayToString(java.lang.Object)
	 */
	@Override
	public Object convertArrayToString(Object value) throws UtilsException {
		// When MBeanUtils reports 0 dimensions, the value is wrapped in a one-element String
		// array. Otherwise the new String array has the same length and dimension count, and each
		// element goes back through stringConversion, so inner arrays and collections recurse.
		int dimensions = MBeanUtils.getDimensionsCount(value);
        Object newInstance = null;

        if(dimensions == 0){
			newInstance = Array.newInstance(String.class, 1);
			Array.set(newInstance, 0, convertToString(value));
        }else{
	        int length = Array.getLength(value);
	        newInstance = MBeanUtils.newArray(String.class, length, dimensions);
	        for (int i = 0; i < length; i++) {
	        	Array.set(newInstance, i, stringConversion(Array.get(value, i)));
			}
        }

		return newInstance;
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertCollectionToString(java.lang.Object)
	 */
	@Override
	public Collection<?> convertCollectionToString(Object value) throws UtilsException {
		Collection<Object> collection = null;
		// A value that is not a Collection becomes a one-element collection built for the
		// Collection interface. A Collection gets a new instance made for its own class, with each
		// element converted through stringConversion.
		if (!Collection.class.isAssignableFrom(value.getClass())) {
			collection = MBeanUtils.newCollectionInstance(Collection.class);
			collection.add(convertToString(value));
		} else {
			collection = MBeanUtils.newCollectionInstance(value.getClass());
			for (Object currentValue : (Collection<Object>) value) {
				collection.add(stringConversion(currentValue));
			}
		}
		return collection;
	}

	/**
	 * Returns Object.toString() for this implementation.
	 * 
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException
	 */
	protected String internalConvertToString(Object value) throws UtilsException {
		// value is non-null here because convertToString returns early for null.
		return value.toString();
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#typeConversion(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object typeConversion(Class<?> clazz, Object value) throws UtilsException {
		if (value == null) {
			return this.convertToType(clazz, null);
		} else if (value.getClass().isArray()) {
			return this.convertArrayToType(clazz, value);
		} else if (Collection.class.isAssignableFrom(value.getClass())) {
			return this.convertCollectionToType(clazz, value);
		}
		return this.convertToType(clazz, value);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	public <T> T convertToType(Class<T> clazz, Object value) throws UtilsException {

		// null converts to null for any target class; subclasses that need primitive defaults
		// handle that in typeConversion.
		if (value == null) {
			if (LOG.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder("Converting null to ");
				msg.append(clazz);
				msg.append(" - Returning null.");
				LOG.debug(msg.toString());
			}
			return null;
		} else if (clazz == String.class || clazz == CharSequence.class) {
			return clazz.cast(convertToString(value));
		}

		if (LOG.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder("Converting Object of Class ");
			msg.append(value.getClass());
			msg.append(" to ");
			msg.append(clazz);
			msg.append(" - Value: ");
			msg.append(value);
			LOG.debug(msg.toString());
		}
		// Primitive targets are mapped to their wrapper class, as the internalConvertToType
		// contract expects, so a value that is already an instance of the wrapper is returned
		// without conversion.
		Class<?> wrapper = MBeanUtils.getWrapper(clazz);
		if (wrapper.isAssignableFrom(value.getClass())) {
			return (T) wrapper.cast(value);
		}
		return (T) internalConvertToType(wrapper, value);
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertArrayToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object convertArrayToType(Class<?> clazz, Object value) throws UtilsException {
		int dimensions = MBeanUtils.getDimensionsCount(value);
        Object newInstance = null;

        // This follows the same shape as convertArrayToString, with clazz as the element type. A
        // primitive clazz yields a primitive array, and Array.set unwraps each converted wrapper
        // into it.
        if(dimensions == 0){
			newInstance = Array.newInstance(clazz, 1);
			Array.set(newInstance, 0, convertToType(clazz, value));
        }else{
	        int length = Array.getLength(value);
	        newInstance = MBeanUtils.newArray(clazz, length, dimensions);
	        for (int i = 0; i < length; i++) {
	        	Array.set(newInstance, i, typeConversion(clazz, Array.get(value, i)));
			}
        }

		return newInstance;
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#convertCollectionToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Collection<?> convertCollectionToType(Class<?> clazz, Object value) throws UtilsException {
		Collection<Object> collection = null;
		// A non-Collection value becomes a one-element collection. Otherwise the elements go
		// through typeConversion into a new collection of the value's own class.
		if (!Collection.class.isAssignableFrom(value.getClass())) {
			collection = MBeanUtils.newCollectionInstance(Collection.class);
			collection.add(convertToType(clazz, value));
		} else {
			collection = MBeanUtils.newCollectionInstance(value.getClass());
			for (Object currentValue : (Collection<Object>) value) {
				collection.add(typeConversion(clazz, currentValue));
			}
		}
		return collection;
	}

	/**
	 * Receives the parsed type (Wrapper for primitives) and tries to convert it.
	 * 
	 * @param <T> Type to convert to.
	 * @param clazz Class of type to convert to.
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException
	 */
	protected abstract <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException;

	/**
	 * Creates and return an exception.
	 * 
	 * @param value Object to convert.
	 * @param clazz Type to convert to.
	 * @return A ConvertException object with the message filled out.
	 */
	protected ConvertException convertionException(Object value, Class<?> clazz) {
		// A null value is reported with a null class instead of causing a NullPointerException.
		MessageInfo messageInfo = new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, value == null ? null : value.getClass(), value, clazz);
		return new ConvertException(messageInfo);
	}

	/**
	 * Returns an exception.
	 * 
	 * @param value Object to convert.
	 * @param clazz Type to convert to.
	 * @param e Optional exception.
	 * @return ConvertException
	 */
	protected ConvertException convertionException(Object value, Class<?> clazz, Exception e) {
		MessageInfo messageInfo = new MessageInfo(Messages.MRU_CONV_IMPOSSIBLE_TO_CONVERT, value == null ? null : value.getClass(), value, clazz);
		return new ConvertException(messageInfo, e);
	}

	@Override
	public String toString() {
		// The simple class name identifies the converter, for example "BooleanConverter".
		return getClass().getSimpleName();
	}

	/**
	 * Check if the licence is still valid.
	 */
	private static void checkLicence() {
		// An expiry of 0 or less means no expiry, so only a positive timestamp already in the past
		// fails.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}	
}
