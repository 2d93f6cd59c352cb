/*
 * Wraps a compilation context and forwards to it, except that variables come from a map owned by
 * this wrapper. Each instance starts with an empty TypedMap, so variables declared while compiling
 * through it stay out of the wrapped context's map. Loading the class runs the same signed licence
 * check as the other callable classes and throws LicenceException if it fails.
 */
package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.TypedMap;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Compilation context wrapper holding its own variables.
 */
public class CallableCompilationContext extends CompilationContextWrapper {
	/**
	 * Created once per wrapper and returned unchanged by getVariables, so every compile step made
	 * through this instance shares the same map.
	 */
	private final TypedMap variables = new TypedMap();

	/**
	 * @param c wrapped compilation context
	 */
	public CallableCompilationContext(ICompilationContext c) {
		super(c);
	}

	/**
	 * @see com.dalnevan.mrules.context.compile.CompilationContextWrapper#getVariables()
	 */
	@Override
	public TypedMap getVariables() {
		return variables;
	}
	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry time in epoch milliseconds; it stays 0, meaning no expiry, when the licence field is
	 * blank.
	 */
	private static long __LICENCE_ENDS = 0;

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

	// Checks the signed licence data: signature, version, module and expiry date
	static {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Key publicKey = factory.generatePublic(new X509EncodedKeySpec(
					Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray())));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] bexpt = LicenceHelper.LC2;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The licence is accepted only if decrypting LC2 with the public key gives exactly
			// this SHA-256 digest of LC1.
			byte[] bexp = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			bexpt = cipher.doFinal(bexpt);
			if (!Arrays.equals(bexpt, bexp)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			} else {
				String[] data = LicenceHelper.LC1.split("\\|");
				// Parsed before the version and module checks because checkLicence, run once they
				// pass, reads it. Too few pipe-separated fields makes this throw, and the generic
				// catch reports that as MRE_LICENCE_INVALID.
				if (!data[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(data[4]);
				}
				if (!__LICENCE_VERSION.equals(data[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, data[1]));
				} else if (!data[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				} else {
					checkLicence();
					LicenceHelper.printLicence(data);
				}
			}
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
}
