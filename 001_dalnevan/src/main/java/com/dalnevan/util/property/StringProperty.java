/*
 * Defines a constant property whose value and declared type are String, delegating storage to
 * ConstantProperty; a static initializer runs a licence check on first class load and throws
 * LicenceException when it fails, so the class cannot be used.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Constant property holding a String value.
 */
public class StringProperty extends ConstantProperty<String> {
	
	/** UID. */
	private static final long serialVersionUID = -7872211957508208751L;
	
	/** License expiry date. */
	private static long expiryTime = 0;
	
	static {
		try {
			Cipher key = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
			
			byte[] publicKey = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
			
			PublicKey pubKey;
			pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
			
			key.init(Cipher.DECRYPT_MODE, pubKey);
			
			// Decrypting LC2 with the RSA public key only yields readable text when it was
			// encrypted with the matching private key.
			String decyphered = new String(key.doFinal(LicenceHelper.LC2));
			if (!decyphered.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			//check expiry
			int idx = decyphered.lastIndexOf("###");
			// Text after the last "###" is read as an expiry in epoch milliseconds; with no marker
			// expiryTime stays 0, which skips the expiry check below.
			if (idx >= 0) {
				expiryTime = Long.parseLong(decyphered.substring(idx + 3));
			}
			
			// The version is the part of LC1 between its first and last '|', e.g. "a|1.x|b" gives
			// "1.x".
			String licenceVersion = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|'));
			if (!"1.x".equals(licenceVersion)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			
			if (expiryTime > 0 && System.currentTimeMillis() > expiryTime) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(decyphered);
			
		} catch (LicenceException e) {
			// Rethrown unchanged so the specific version or expiry message is kept instead of
			// being wrapped as invalid.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param value The string value for this property.
	 */
	public StringProperty(final String value) {
		super(value, String.class);
	}

}
