/*
 * Wraps an iterable together with a target type and, on each iterator() call, returns a new
 * CastIterator over a fresh iterator of the inner iterable. Class initialization runs the same
 * licence check as the other classes here.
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

import javax.crypto.Cipher;

/**
 * An Iterable for a cast of an Iterable content.<br>
 * 
 * @param <T> the inner item type
 */
public class CastIterable<T> implements Iterable<T> {

	/**
	 * Each iterator() call asks this iterable for a new iterator, so this wrapper can be walked
	 * again only if the inner iterable allows it.
	 */
	private final Iterable<? extends Object> it;
	private final Class<T> targetType;

	/**
	 * Creates a new CastIterable to wrap given Iterable
	 * 
	 * @param it         the inner iterable to wrap
	 * @param targetType the expected type of each item of the iteration
	 */
	public CastIterable(final Iterable<? extends Object> it, final Class<T> targetType) {
		this.it = it;
		// Passed on to each CastIterator unchanged, even when null.
		this.targetType = targetType;
	}

	@Override
	public Iterator<T> iterator() {
		return new CastIterator<>(it.iterator(), targetType);
	}

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * Zero or negative means the licence never expires; only a positive value is compared with the
	 * clock.
	 */
	private static long __LICENCE_ENDS = 0L;

	static {
	    try {
	        {
	            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
	                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));	
	            if (!Arrays.equals(
	                    cipher.doFinal(LicenceHelper.LC2),
	                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
	                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
	            }
	        }
	        
	        // String.split drops trailing empty fields, so a licence string ending in an empty
	        // end-time field yields only four fields and fails at index 4 as an invalid licence.
	        final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
	        if (!_LICENCE[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(_LICENCE[4]);
	        
	        if (!__LICENCE_VERSION.equals(_LICENCE[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _LICENCE[1]));
	        // Field 2 must contain the module name BRE somewhere; because the semicolons in the
	        // pattern are optional, any occurrence matches.
	        if (!_LICENCE[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

	        // Runs only after the end time is read; called earlier, it would compare against 0 and
	        // never reject an expired licence.
	        checkLicence();
	        // The licence is printed only once all checks have passed.
	        LicenceHelper.printLicence(_LICENCE);
	        
	    } catch (final LicenceException e) {
	        throw e;
	    } catch (final Exception e) {
	        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
	    }
	    
	}

	private static void checkLicence() {
	    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
	        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	    }
	}
}
