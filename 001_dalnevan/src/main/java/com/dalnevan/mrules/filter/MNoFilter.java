/*
 * Passes every object through unchanged as a rules object filter, while its static initializer
 * enforces a licence when the class is first initialized. The initializer treats LicenceHelper.LC2
 * as an RSA signature over LicenceHelper.LC1. It then reads pipe-separated fields of LC1: field 4
 * as an end time, field 1 as a version that must equal "2", and field 2 as a module list that must
 * name "BRE". Any failure throws LicenceException, so class initialization fails.
 */
package com.dalnevan.mrules.filter;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.rules.ObjectFilter;

/**
 * A no-filter implementation which does nothing.
 */
public class MNoFilter implements ObjectFilter {

	/** SerialVersionUID. */
	private static final long serialVersionUID = 5841029274888270410L;
	/** Shared instance. */
	public static final MNoFilter INSTANCE = new MNoFilter();
	/** Module name. */
	private static final String __MODULE_NAME = "BRE";
	/** Licence version. */
	private static final String __LICENCE_VERSION = "2";
	/** Licence ending time. */
	private static long __LICENCE_ENDS = 0;

	static {
		try {
			// Decrypting with the embedded public key recovers what the matching private key
			// encrypted, which lets LC2 act as a signature.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			KeyFactory factory = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE,
					factory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray())))); //$NON-NLS-1$
			// The check passes only when the decrypted LC2 equals, byte for byte, the SHA-256
			// digest of LC1's UTF-8 bytes.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] toks = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
			// A blank field leaves __LICENCE_ENDS at 0, meaning no expiry. Fewer than five tokens,
			// as with "a|2|BRE|x|" where split drops the trailing empty token, throws an index
			// exception that the catch below reports as invalid.
			if (!toks[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(toks[4]);
			}
			if (!__LICENCE_VERSION.equals(toks[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, toks[1]));
			}
			// The optional semicolons let this match whenever "BRE" occurs anywhere in field 2, as
			// in "CORE;BRE;UI".
			if (!toks[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(toks);
		} catch (LicenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object filter(final Object object) {
		// Returns the argument unchanged, including null.
		return object;
	}

	/**
	 * Does nothing: this filter holds no state.
	 */
	public void reset() {
	}

	/**
	 * Check if the licence is valid.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
