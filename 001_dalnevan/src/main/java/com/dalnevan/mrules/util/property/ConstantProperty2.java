/*
 * Wraps a fixed value of type C as a rule property that is never a variable and has nothing to
 * optimize or register. Loading the class runs a licence check: LicenceHelper.LC2 is decrypted
 * with an embedded RSA public key and must equal the SHA-256 digest of LicenceHelper.LC1, after
 * which the version, module and expiry fields of LC1 are checked. A failed check throws a
 * LicenceException out of class initialization, so the class cannot be used at all.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.property.ConstantProperty;
import com.dalnevan.util.property.IPropertySource;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class ConstantProperty2<C> extends ConstantProperty<C> implements IProperty2 {

	private static final long serialVersionUID = 1L;

	// LICENCE
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Licence end as epoch milliseconds, where 0 means no end date. It is declared above the
	 * static block so that this initializer runs first and does not overwrite the value the block
	 * parses.
	 */
	private static long __LICENCE_ENDS = 0;

	public ConstantProperty2(C pValue, Class<C> pType) {
		super(pValue, pType);
	}

	public boolean isVar() {
		return false;
	}

	public boolean isLocalVar() {
		return false;
	}

	public boolean isGlobalVar() {
		return false;
	}

	/**
	 * A constant has no accessor, so there is nothing to optimize here and nothing to register
	 * with the parent below.
	 */
	@Override
	public void optimize(ICompilationContext ctxt, IPropertySource source) {
	}

	@Override
	public void parentWasRegistered(ICompilationContext ctxt, IAddon parent) {
	}

	// LICENCE
	static {
		// Any failure other than a LicenceException, such as a malformed key or an LC2 that does
		// not decrypt, is rethrown as an invalid-licence error.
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
				// LC1 fields are split on '|': 1 is the version, 2 the module list and 4 an
				// optional end time. Fewer than five fields raises an index error, which is
				// reported as an invalid licence.
				String[] vLicInfos = LicenceHelper.LC1.split("\\|");
				if (!vLicInfos[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(vLicInfos[4]);
				}
				if (!__LICENCE_VERSION.equals(vLicInfos[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,
							vLicInfos[1]));
				}
				// The semicolons in the pattern are optional, so any field 2 that contains BRE
				// passes, e.g. 'XYZ;BRE' or 'BRE'.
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
		// Example: if the end is 1000 and the clock reads 1001, this throws expired. An end of 0
		// never expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
