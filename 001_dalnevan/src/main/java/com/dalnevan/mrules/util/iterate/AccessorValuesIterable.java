/*
 * Holds a context, an iterable of read accessors and a target type, and hands them to a new
 * AccessorValuesIterator on each iterator() call, so every iteration reads the accessors again
 * from the start. The static initializer checks the licence signature, version, module and end
 * time before the class can be used.
 */
package com.dalnevan.mrules.util.iterate;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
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
 * An Iterable using an Iterable of accessors to apply accessors get to.<br>
 * 
 * @param <T> the inner item type
 */
public class AccessorValuesIterable<T> implements Iterable<T> {

	/**
	 * Iterated afresh by each iterator() call; each element is an accessor to read, not a value.
	 */
	private final Iterable<? extends IReadAccessor> it;
	private final IExecutionContext ctxt;
	private final Class<T> targetType;

	/**
	 * Creates a new AccessorValuesIterable to wrap given Iterable
	 * 
	 * @param ctxt       the execution context used to read the accessors
	 * @param it         the inner iterable to wrap
	 * @param targetType the expected type of each item of the iteration
	 */
	public AccessorValuesIterable(final IExecutionContext ctxt, final Iterable<? extends IReadAccessor> it,
	        final Class<T> targetType) {
		this.ctxt = ctxt;
		this.it = it;
		// Stored as given, even when null; AccessorValuesIterator replaces a null type with
		// Object.class.
		this.targetType = targetType;
	}

	@Override
	public Iterator<T> iterator() {
		// set the inner iterator
		return new AccessorValuesIterator<>(ctxt, it.iterator(), targetType);
	}

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * Milliseconds since the epoch after which the licence is expired; it stays 0, meaning no end,
	 * when field 4 of the licence is blank.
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
	        
	        // LC1 is read as pipe-separated fields: field 1 is the version, field 2 the modules
	        // and field 4 the end time. Fewer than five fields raises
	        // ArrayIndexOutOfBoundsException, which is reported as an invalid licence.
	        final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
	        if (!_LICENCE[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(_LICENCE[4]);
	        
	        if (!__LICENCE_VERSION.equals(_LICENCE[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _LICENCE[1]));
	        if (!_LICENCE[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

	        checkLicence();
	        LicenceHelper.printLicence(_LICENCE);
	        
	    } catch (final LicenceException e) {
	        // A LicenceException is rethrown as is so its specific message survives; since a
	        // static initializer cannot throw a checked exception, it is unchecked and fails class
	        // initialization with ExceptionInInitializerError.
	        throw e;
	    } catch (final Exception e) {
	        // Every other failure, such as a missing algorithm or an unparsable end time, is
	        // reported as an invalid licence with the cause kept.
	        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
	    }
	    
	}

	private static void checkLicence() {
	    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
	        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	    }
	}
}
