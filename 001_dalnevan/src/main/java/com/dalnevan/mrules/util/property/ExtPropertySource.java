/*
 * Property source that carries the rule execution context alongside the source object or type.
 * Properties in this package, such as global variables and indexed properties, cast their
 * IPropertySource to this class to reach the context at evaluation time. Loading the class runs
 * the same licence check as the other property classes: RSA-decrypted LC2 must match the SHA-256
 * of LC1, then the version, module and end date are checked.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.property.PropertySource;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class ExtPropertySource extends PropertySource {

	// Contexte d'execution
	private IExecutionContext ctxt;

	// LICENCE
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	/**
	 * Each constructor hands the object and/or type to PropertySource and only adds the context.
	 */
	public ExtPropertySource(IExecutionContext ctxt, Object pSourceObject) {
		super(pSourceObject);
		this.ctxt = ctxt;
	}

	public ExtPropertySource(IExecutionContext ctxt, Class<?> pSourceType) {
		super(pSourceType);
		this.ctxt = ctxt;
	}

	public ExtPropertySource(IExecutionContext ctxt, Object pSourceObject, Class<?> pSourceType) {
		super(pSourceObject, pSourceType);
		this.ctxt = ctxt;
	}

	public IExecutionContext getCtxt() {
		return ctxt;
	}

	/**
	 * Replacing the context lets one source be evaluated against a different execution without
	 * being rebuilt.
	 */
	public void setCtxt(IExecutionContext ctxt) {
		this.ctxt = ctxt;
	}

	// LICENCE
	static {
		// A LicenceException must be unchecked, since it escapes a static initializer. Any
		// exception thrown here fails class initialization, so every later use of the class fails
		// too.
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
				// String.split drops trailing empty fields, so if LC1 ends with an empty field 4,
				// the array has only four entries and the check fails as invalid.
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
				// The expiry check runs only after the end time has been parsed above, because it
				// reads __LICENCE_ENDS.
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
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
