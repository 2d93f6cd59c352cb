/*
 * Chains several iterators so their elements come out in the order the iterators were added.
 * hasNext does the real work: it walks index forward through the list, making each iterator
 * current until one has an element. next relies on that advance before reading from current.
 * Iterators can be supplied at construction or appended with addIterator, removal is refused, and
 * a static licence check runs on class initialization.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

public class MultipleIterator implements Iterator<Object> {

	private List<Iterator<?>> iterators = new ArrayList<Iterator<?>>();
	private Iterator<?> current = null;
	/**
	 * Position of current within iterators; -1 means no iterator has been selected yet.
	 */
	private int index = -1; 
	
	public MultipleIterator() {}
	
	public MultipleIterator(Collection<Iterator<?>> its) {
		iterators.addAll(its);
	}
	
	@Override
	public boolean hasNext() {
		// Current iterator exhausted: move on to the next one, if any.
		if(current == null || !current.hasNext()) {
			// Example with [empty A, B holding x]: the first call sets index 0 and current to A,
			// then recurses. It finds A empty, sets index 1 and current to B, and returns true.
			// Each consecutive empty iterator costs one recursive call.
			if(++index < iterators.size()) {
				current = iterators.get(index);
				return hasNext();
			}
			return false;
		}
		return true;
	}

	@Override
	public Object next() {
		// Calling hasNext here moves current to a non-empty iterator, so next works even when the
		// caller skipped hasNext.
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		return current.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove is not supported.");
	}

	public void addIterator(Iterator<?> it) {
		iterators.add(it);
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
			// A blank expiry field leaves the end at 0, which checkLicence treats as no expiry.
			if(! sparts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sparts[4]);
			}
			if(! __LICENCE_VERSION.equals(sparts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sparts[1]));
			}
			if(! sparts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(sparts);
		}
		catch(LicenceException ex1) {
			// LicenceExceptions pass through unchanged. Any other failure, such as an unknown
			// algorithm, a bad key, a decryption error or an unparsable expiry, is wrapped as
			// MRE_LICENCE_INVALID. Either way, class initialization fails.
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
