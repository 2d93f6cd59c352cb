/*
 * Converts a LocalImportHolder to its import string, and any other value, turned into a String by
 * the default converter, into a new holder. Loading the class first checks the embedded licence as
 * OuterWithLevel and AddonConverter do, and class initialisation fails if the check fails.
 */
package com.dalnevan.mrules.util.convert;

import com.dalnevan.mrules.set.LocalImportHolder;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.AbstractConverter;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class LocalImportHolderConverter extends AbstractConverter {

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;

	static {
		// Verifies the signed licence: signature, expiry, version and module
		__LICENCE_ENDS = 0L;
		// Any failure, including a licence text too short to split into five fields, ends as a
		// LicenceException thrown from the initialiser.
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			final String[] parts = LicenceHelper.LC1.split("\\|");
			// A blank end field leaves the end time at 0, which checkLicence treats as no end.
			if (!parts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(parts[4]);
			}
			if (!__LICENCE_VERSION.equals(parts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
			}
			if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(parts);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	protected String internalConvertToString(Object value) throws UtilsException {
		// The value must be a LocalImportHolder; the result is the import string it holds.
		LocalImportHolder localImport = (LocalImportHolder) value;
		return localImport.getLocalImport();
	}

	protected <T> T internalConvertToType(Class<T> type, Object value) throws UtilsException {
		// An existing holder, or a subclass, passes through with only a cast to the requested
		// type.
		if (LocalImportHolder.class.isAssignableFrom(value.getClass())) {
			return ConvertUtils.getDefaultInstance().cast(type, value);
		}
		// Other values, such as a plain string, are turned into a String first, so the holder is
		// built from the value's string form.
		String str = ConvertUtils.getDefaultInstance().cast(String.class, value);
		return type.cast(new LocalImportHolder(str));
	}

	public Class<?>[] getTypes() {
		// Declares LocalImportHolder as the only type this converter handles.
		return new Class<?>[] { LocalImportHolder.class };
	}

	private static void checkLicence() {
		// A zero end time always passes; otherwise the licence fails once the current time is past
		// it.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
