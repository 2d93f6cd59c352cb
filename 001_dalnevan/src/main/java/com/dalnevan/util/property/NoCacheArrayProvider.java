/*
 * Returns small Object arrays holding the given arguments, allocating a new array on every call
 * rather than reusing one. A caller may therefore keep or modify the returned array without
 * affecting other calls. A single shared instance is exposed through INSTANCE, and the private
 * constructor prevents any other. Loading the class runs the licence check.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Dummy {@link IArrayProvider}.
 * 
 */
public final class NoCacheArrayProvider implements IArrayProvider {
	/**
	 * Sole instance.
	 */
	public static final NoCacheArrayProvider INSTANCE = new NoCacheArrayProvider();

	// LICENCE :
	/**
	 * Expiry date of licence (timestamp or <code>0</code> for unlimited
	 * duration).
	 */
	private static long licenceExpiry = 0;
	static {
		// Static initialisers run in textual order, so INSTANCE is built before this check. If the
		// check throws, class initialisation still fails and INSTANCE cannot be reached.
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c
					.init(
							Cipher.DECRYPT_MODE,
							KeyFactory.getInstance("RSA")
									.generatePublic(
											new X509EncodedKeySpec(
													Base64
															.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
																			.toCharArray()))));

			String licence = new String(c.doFinal(LicenceHelper.LC2));
			if (!licence.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_INVALID));
			}
			// Get expiry date.
			int index = 0;
			if ((index = licence.lastIndexOf("###")) >= 0) {
				// The number after the last "###" is the expiry; 0 means it never expires.
				licenceExpiry = Long.parseLong(licence.substring(index + 3));
			}
			// Check version.
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1
					.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_VERSION));
			}
			if ((licenceExpiry > 0)
					&& (System.currentTimeMillis() > licenceExpiry)) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(licence);
		}
		catch (LicenceException le) {
			throw le;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}
	}

	// END LICENCE.

	/**
	 * Constructor.
	 */
	private NoCacheArrayProvider() {
	}

	@Override
	public final Object[] getArray(final Object obj) {
		// A fresh one-element array on each call; e.g. getArray(x) returns [x].
		return new Object[] { obj };
	}

	@Override
	public final Object[] getArray(final Object obj0, final Object obj1) {
		return new Object[] { obj0, obj1 };
	}

	@Override
	public final Object[] getArray(final Object obj0, final Object obj1,
			final Object obj2) {
		return new Object[] { obj0, obj1, obj2 };
	}
}
