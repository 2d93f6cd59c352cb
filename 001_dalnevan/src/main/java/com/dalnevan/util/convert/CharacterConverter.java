/*
 * Converts values to a char or Character by taking the first character of their string form from
 * the default String converter. A null aimed at a primitive char becomes the primitive default,
 * and the base class loads after the same licence check.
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

import javax.crypto.Cipher;

public class CharacterConverter extends AbstractConverter {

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
		// A null aimed at char.class yields the primitive default from MBeanUtils, while a null
		// aimed at Character.class stays null.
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

		String s = null;
		// For example, "abc" gives 'a' and 42 gives '4'. An empty or null string form returns null
		// rather than throwing.
		if ((s = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(value)) != null && s.length() > 0) {
			return clazz.cast(Character.valueOf(s.charAt(0)));
		}
		return null;
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { Character.TYPE, Character.class };
	}
}
