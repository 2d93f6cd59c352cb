package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Raised when a value cannot be converted. It carries either a MessageInfo or a code and text,
 * passed on to UtilsException.
 */
public class ConvertException extends UtilsException {

	/** Default. */
	private static final long serialVersionUID = -3681247666358309488L;

	/** Variable for the date when the licence ends. */
	private static long __LICENCE_ENDS = 0;

	/**
	 * When this class is loaded a security mechanism is activated.
	 */
	static {
		// Same licence check as the converters. Because it runs when this class is initialized,
		// creating the first ConvertException can end in an ExceptionInInitializerError instead of
		// the conversion error.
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
	 * Create a convert exception with the given cause.
	 * 
	 * @param cause
	 *            the actual cause.
	 */
	public ConvertException(UtilsException cause) {
		super(cause);
	}

	/**
	 * Create a convert exception with the given mensagem info object.
	 * 
	 * @param messageInfo
	 *            the mensagemInfo generated.
	 */
	public ConvertException(MessageInfo messageInfo) {
		// A null cause is passed on, so this is the same as the two-argument form without a cause.
		this(messageInfo, null);
	}

	/**
	 * Create a convert exception with the given info object and cause.
	 * 
	 * @param messageInfo
	 *            the mensagemInfo generated.
	 * @param cause
	 *            the actual cause.
	 */
	public ConvertException(MessageInfo messageInfo, Exception cause) {
		super(messageInfo, cause);
	}

	/**
	 * Create a convert exception with the given code and message.
	 * 
	 * @param msgCod
	 *            exception code.
	 * @param msgTxt
	 *            exception text.
	 */
	public ConvertException(String msgCod, String msgTxt) {
		super(msgCod, msgTxt);
	}

	/**
	 * Create a convert exception with the given code, message and cause.
	 * 
	 * @param msgCod
	 *            exception code.
	 * @param msgTxt
	 *            exception text.
	 * @param cause
	 *            the actual cause.
	 */
	public ConvertException(String msgCod, String msgTxt, Exception cause) {
		super(msgCod, msgTxt, cause);
	}
}
