/*
 * Adapts an Enumeration to the Iterator interface: hasNext maps to hasMoreElements, next maps to
 * nextElement, and removal is refused. The class declares Iterator<Object>, but next returns T
 * through a covariant return, so callers typed on the class itself get T. The same signed licence
 * check as the other iterators runs once in a static block when the class is initialized.
 */
package com.dalnevan.mrules.util.iterate;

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
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

public class EnumIterator<T> implements Iterator<Object> {
	private final Enumeration<T> enumeration;
	
	public EnumIterator(Enumeration<T> enumeration) {
		this.enumeration = enumeration;
	}
	
	@Override
	public boolean hasNext() {
		return enumeration.hasMoreElements();
	}

	@Override
	public T next() {
		// Checking first makes the Iterator contract's NoSuchElementException explicit rather than
		// leaving the exhausted case to the Enumeration implementation.
		if(! hasNext()) {
			throw new NoSuchElementException();
		}
		return enumeration.nextElement();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove is not supported.");
	}
	
	/*
	 * BEGIN LICENCE MANAGEMENT
	 */
	private static final String __MODULE_NAME = "BRE";
	
	private static final String __LICENCE_VERSION = "2";
	
	private static long __LICENCE_ENDS;

	static {
		__LICENCE_ENDS = 0L;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			String sparts[] = LicenceHelper.LC1.split("\\|");
			if(! sparts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sparts[4]);
			}
			if(! __LICENCE_VERSION.equals(sparts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sparts[1]));
			}
			// Both semicolons in the pattern are optional, so the module field passes whenever it
			// contains BRE anywhere, for example "X;BRE;Y" or just "BRE".
			if(! sparts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(sparts);
		}
		catch(LicenceException ex1) {
			throw ex1;
		}
		catch(Exception ex2) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex2);
		}
	}
	
	private static void checkLicence() {
		// Zero or a negative value means no expiry. Otherwise, with an end of 1000 ms, a check at
		// 1001 ms throws MRE_LICENCE_EXPIRED, while one at exactly 1000 ms passes.
		if(__LICENCE_ENDS > 0L) {
			if(System.currentTimeMillis() > __LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
	/*
	 * END LICENCE MANAGEMENT
	 */
}
