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
 * An Iterable wrapping a second Iterable with an accessor get.<br>
 * 
 * @param <T> the inner item type
 */
public class AccessorGetIterable<T> implements Iterable<T> {

	/**
	 * The iterable keeps only references. The inner iterable is read again each time iterator() is
	 * called.
	 */
	private final IReadAccessor accessor;
	private final Iterable<? extends Object> it;
	private final IExecutionContext ctxt;
	private final Class<T> targetType;

	/**
	 * Creates a new AccessorGetIterable to wrap given Iterable
	 * 
	 * @param ctxt       the context for the new base
	 * @param accessor   the second accessor with an object as input and an object
	 *                   as output
	 * @param it         the inner iterable to wrap
	 * @param targetType the expected type of each item of the iteration
	 */
	public AccessorGetIterable(final IExecutionContext ctxt, final IReadAccessor accessor,
	        final Iterable<? extends Object> it, final Class<T> targetType) {
		this.ctxt = ctxt;
		this.it = it;
		this.accessor = accessor;
		this.targetType = targetType;
	}

	/**
	 * Each call wraps a new inner iterator, so several passes can run independently. Each pass
	 * also gets its own sub-context, which the iterator creates. A null targetType is allowed.
	 */
	@Override
	public Iterator<T> iterator() {
		// set the inner iterator
		return new AccessorGetIterator<>(ctxt, accessor, it.iterator(), targetType);
	}

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * Zero means no expiry. It is set only when the fifth licence field is not blank.
	 */
	private static long __LICENCE_ENDS = 0L;

	static {
	    // This block runs once, when the class loads. Any exception it throws makes the class fail
	    // to initialise, so every later use of the class fails too.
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
	        
	        // The fields are separated by '|'. Field 1 must match the version, field 2 lists
	        // modules, and field 4 holds an expiry in epoch milliseconds.
	        final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
	        if (!_LICENCE[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(_LICENCE[4]);
	        
	        if (!__LICENCE_VERSION.equals(_LICENCE[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _LICENCE[1]));
	        if (!_LICENCE[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

	        checkLicence();
	        LicenceHelper.printLicence(_LICENCE);
	        
	    } catch (final LicenceException e) {
	        // This rethrow keeps the specific version, module or expiry message instead of
	        // replacing it with the generic invalid one.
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
