/*
 * Walks an iterator of read accessors and returns, for each one, the value it reads from a single
 * fixed context, converted to the target type. Unlike AccessorGetIterator, no input is set and no
 * sub-context is made: every accessor is read against the context passed to the constructor.
 * Checked read and conversion failures become MRuleInternalRuntimeException, and the static
 * initializer checks the licence when the class is first initialized.
 */
package com.dalnevan.mrules.util.iterate;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * An Iterator using an Iterator of accessors to apply accessors get to.<br>
 * 
 * @param <T> the inner item type
 */
public class AccessorValuesIterator<T> implements Iterator<T> {

	private final Iterator<? extends IReadAccessor> it;
	/**
	 * The same instance is passed to each accessor's get, and this class never changes it.
	 */
	private final IExecutionContext ctxt;
	private final Class<T> targetType;

	/**
	 * Creates a new AccessorValuesIterator to wrap given Iterator
	 * 
	 * @param ctxt       the execution context used to read the accessors
	 * @param it         the inner iterator to wrap
	 * @param targetType the expected type of each item of the iteration
	 */
	@SuppressWarnings("unchecked")
	public AccessorValuesIterator(final IExecutionContext ctxt, final Iterator<? extends IReadAccessor> it,
	        final Class<T> targetType) {
		this.ctxt = ctxt;
		this.it = it;
		// A null target type becomes Object.class, so the converter is never given a null type.
		this.targetType = targetType == null ? (Class<T>) Object.class : targetType;
	}

	@Override
	public boolean hasNext() {
		// The iteration has exactly as many elements as the inner iterator has accessors.
		return this.it.hasNext();
	}

	@Override
	public T next() {
		try {
            // A null element in the inner iterator fails here with NullPointerException, which is
            // not wrapped, since only the two checked exceptions are caught.
            return ConvertUtils.getDefaultInstance().cast(targetType, this.it.next().get(ctxt));
        } catch (final MAccessorException e) {
            // Both checked exceptions are wrapped because Iterator.next cannot declare them.
            throw new MRuleInternalRuntimeException(e);
        } catch (final UtilsException e) {
            throw new MRuleInternalRuntimeException(e);
        }
	}

    @Override
    public void remove() {
        // Accessors cannot be removed through this iterator; remove always throws.
        throw new UnsupportedOperationException("remove is not supported.");
    }

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    
    private static long __LICENCE_ENDS = 0L;

    static {
        try {
            {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // The public key is built from an X.509 SubjectPublicKeyInfo encoding; in decrypt
                // mode with PKCS1 padding this recovers what was encrypted with the matching
                // private key.
                cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));	
                if (!Arrays.equals(
                        cipher.doFinal(LicenceHelper.LC2),
                        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
                }
            }
            
            final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
            // Field 4 is parsed before the version and module checks so checkLicence() can use it;
            // a non-numeric value throws NumberFormatException, reported below as an invalid
            // licence.
            if (!_LICENCE[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(_LICENCE[4]);
            
            if (!__LICENCE_VERSION.equals(_LICENCE[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _LICENCE[1]));
            if (!_LICENCE[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            checkLicence();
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
