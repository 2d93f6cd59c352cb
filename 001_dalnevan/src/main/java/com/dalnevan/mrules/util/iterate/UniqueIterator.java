/*
 * Yields a single value exactly once, including null, so one object can be passed wherever an
 * Iterator is expected. A done flag is the only state: hasNext reports its negation, the first
 * next sets it, and after that next throws. The same static licence check as the other iterators
 * runs once when the class is initialized.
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
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

public class UniqueIterator<T> implements Iterator<T> {

	/**
	 * Starts false by default, so a fresh iterator always offers its one element.
	 */
	private boolean done;
	
	private T value = null;
	
	public UniqueIterator(T value) {
		this.value = value;
	}
	
	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public T next() {
		if(done) {
			throw new NoSuchElementException();
		}
		
		// Set before returning, so a second next call throws NoSuchElementException; the value
		// itself stays referenced by the iterator.
		done = true;
		return value;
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
			// The pipe is escaped because split takes a regular expression; an unescaped | would
			// match the empty string and split between every character.
			String sparts[] = LicenceHelper.LC1.split("\\|");
			if(! sparts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sparts[4]);
			}
			if(! __LICENCE_VERSION.equals(sparts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sparts[1]));
			}
			if(! sparts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// The expiry check runs only after the version and module checks pass, and
			// printLicence is reached only when every check has passed.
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
