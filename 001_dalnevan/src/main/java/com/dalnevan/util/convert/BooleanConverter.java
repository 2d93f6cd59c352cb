/*
 * Converts between booleans (primitive, Boolean, AtomicBoolean) and text. Writing uses the first
 * true representation or the false representation. Reading takes Boolean and AtomicBoolean values
 * directly. Any other value is turned into a string by the default String converter from
 * ConvertUtils and counts as true only if it matches a true representation ignoring case, so
 * unknown text becomes false. On load, the class repeats the base licence check with the expiry
 * test inline.
 */
package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public class BooleanConverter extends AbstractConverter {
	
	/** true/ok/on/yes/y/1 */
	private String[] trueRepresentations = new String[] { "true", "ok", "on", "yes", "y", "1" };

	/** Default: false */
	private String falseRepresentation = "false";

	/** Variable for the date when the licence ends. */
	private static long __LICENCE_ENDS = 0;

	/**
	 * When this class is loaded a security mechanism is activated.
	 */
	static {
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
			int begin = licenceText.lastIndexOf("###");
			if (begin >= 0) {
				__LICENCE_ENDS = Long.parseLong(licenceText.substring(begin + "###".length()));
			}
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(licenceText);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#typeConversion(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object typeConversion(Class<?> clazz, Object value) throws UtilsException {
		// A null aimed at a primitive target yields the primitive default from MBeanUtils as a
		// wrapper, instead of the null the base class returns. A null aimed at Boolean still gives
		// null.
		if (value == null && clazz.isPrimitive()) {
			return MBeanUtils.getWrapper(clazz).cast(MBeanUtils.getDefaultPrimitiveValue(clazz));
		}
		return super.typeConversion(clazz, value);
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToString(java.lang.Object)
	 */
	@Override
	protected String internalConvertToString(Object value) throws UtilsException {
		if (value instanceof Boolean) {
			// Boolean.TRUE writes "true" with the default representations; Boolean.FALSE writes
			// "false".
			if (((Boolean) value).booleanValue()) {
				return trueRepresentations[0];
			}
			return falseRepresentation;
		}
		if (value instanceof AtomicBoolean) {
			if (((AtomicBoolean) value).get()) {
				return trueRepresentations[0];
			}
			return falseRepresentation;
		}
		return super.internalConvertToString(value);
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	protected <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException {
		boolean result = false;
		if (value instanceof Boolean) {
			result = ((Boolean) value).booleanValue();
		} else if (value instanceof AtomicBoolean) {
			result = ((AtomicBoolean) value).get();
		} else {
			// For example, "YES" and "On" match "yes" and "on" and give true, while "no", "0" or
			// "maybe" leave result false.
			String s = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(value);
			for (int i = 0; i < trueRepresentations.length; i++) {
				if (trueRepresentations[i].equalsIgnoreCase(s)) {
					result = true;
					break;
				}
			}
		}
		// An AtomicBoolean target gets a fresh instance, so the result is never the caller's
		// AtomicBoolean object. Otherwise a Boolean is returned.
		if (AtomicBoolean.class.isAssignableFrom(clazz)) {
			return clazz.cast(new AtomicBoolean(result));
		}
		return clazz.cast(Boolean.valueOf(result));
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { Boolean.TYPE, Boolean.class, AtomicBoolean.class };
	}

	/**
	 * @return the trueRepresentations
	 */
	public String[] getTrueRepresentations() {
		return trueRepresentations;
	}

	/**
	 * @param trueRepresentations the trueRepresentations to set
	 */
	public void setTrueRepresentations(String[] trueRepresentations) {
		this.trueRepresentations = trueRepresentations;
	}

	/**
	 * @return the falseRepresentation
	 */
	public String getFalseRepresentation() {
		return falseRepresentation;
	}

	/**
	 * @param falseRepresentation the falseRepresentation to set
	 */
	public void setFalseRepresentation(String falseRepresentation) {
		this.falseRepresentation = falseRepresentation;
	}
}
