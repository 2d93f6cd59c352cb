/*
 * Integer constant property, with the value type fixed to Integer. Because it extends
 * ConstantProperty2, the superclass licence check runs first on class loading, and then this class
 * repeats the same check with its own copy of the end date.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Not a variable, with no-op optimization and registration, all inherited from ConstantProperty2.
 */
public class IntegerProperty2 extends ConstantProperty2<Integer> {

	private static final long serialVersionUID = 1L;

	// LICENCE
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	/**
	 * The type passed to the superclass is always Integer.class, whatever value is given.
	 */
	public IntegerProperty2(Integer pValue) {
		super(pValue, Integer.class);
	}

	// LICENCE
	static {
		// A failure here or in the superclass initializer makes this class unusable, and new
		// IntegerProperty2 calls then fail with an initialization error.
		try {
			// decrypt
			Cipher vCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			byte[] vPublicKeyBytes = Base64
					.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray());
			PublicKey vPublicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(vPublicKeyBytes));
			vCipher.init(Cipher.DECRYPT_MODE, vPublicKey);
			byte[] vDecrypted = vCipher.doFinal(LicenceHelper.LC2);

			// hash SHA-256
			byte[] vHashed = MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));;

			// compare
			if (Arrays.equals(vDecrypted, vHashed)) {
				String[] vLicInfos = LicenceHelper.LC1.split("\\|");
				if (!vLicInfos[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(vLicInfos[4]);
				}
				if (!__LICENCE_VERSION.equals(vLicInfos[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,
							vLicInfos[1]));
				}
				if (!vLicInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,
							__MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(vLicInfos);
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch (LicenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}

	// LICENCE
	private static void checkLicence() {
		// Reads this class's own __LICENCE_ENDS, which is separate from the superclass field
		// because private statics are not shared.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
