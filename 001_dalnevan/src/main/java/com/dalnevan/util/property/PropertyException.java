/*
 * Exception raised when a property expression cannot be compiled. It carries a MessageInfo, or a
 * key and a message, and an optional cause, all passed on to UtilsException. Its static
 * initializer repeats the licence check of PropertyCompiler, so the first use of this class can
 * fail with LicenceException before any instance is made.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PropertyException extends UtilsException {

	private static final long serialVersionUID = 2949343560826108470L;

    private static long expiry;

	static {
        // Applies the same decryption, version and expiry checks as PropertyCompiler; expiry stays
        // 0 when the decrypted text has no "###" marker.
        try {
        	Cipher cipher;

        	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        	cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			String licence;

        	if (!(licence = new String(cipher.doFinal(LicenceHelper.LC2))).startsWith(LicenceHelper.LC1)) {
        		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
        	}

        	int pos;

        	if ((pos = licence.lastIndexOf("###")) >= 0) {
        		expiry = Long.parseLong(licence.substring(pos + 3));
        	}

            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }

        	if (expiry > 0 && System.currentTimeMillis() > expiry) {
        		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        	}

        	LicenceHelper.printLicence(licence);
        } catch(LicenceException e) {
        	throw e;
        } catch (Exception e) {
            // Any other failure, such as a crypto error or a bad expiry number, is reported as an
            // invalid licence with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
	}

	public PropertyException(UtilsException e) {
		super(e);
	}

	public PropertyException(MessageInfo msg) {
		// Delegates with a null cause.
		this(msg, null);
	}

	public PropertyException(MessageInfo msg, Exception e) {
		super(msg, e);
	}

	public PropertyException(String key, String message) {
		super(key, message);
	}

	public PropertyException(String key, String message, Exception e) {
		super(key, message, e);
	}
}
