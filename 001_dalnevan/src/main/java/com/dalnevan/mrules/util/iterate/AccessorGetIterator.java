/*
 * Wraps an inner iterator so that each item becomes the value an accessor reads from it, converted
 * to a target type. One sub-context, derived in the constructor, is shared by every call: next()
 * stores the inner item as its input, then reads the accessor against it. Checked accessor and
 * conversion failures surface as MRuleInternalRuntimeException. A static initializer verifies the
 * licence once, when the class is first initialized.
 */
package com.dalnevan.mrules.util.iterate;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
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
 * An Iterator wrapping a second Iterator with an accessor get.<br>
 * 
 * @param <T> the inner item type
 */
public class AccessorGetIterator<T> implements Iterator<T> {

	/**
	 * Created once per iterator and reused for every item; getCurrentContextWrapper exposes it, so
	 * its input is whatever next() stored last.
	 */
	private final MExecutionContext<Object> ctxt;
	private final Iterator<? extends Object> it;
	private final Class<T> targetType;
	private final IReadAccessor accessor;

	/**
	 * Creates a new AccessorGetIterator to wrap given Iterator
	 * 
	 * @param ctxt       the context for the new base
	 * @param accessor   the second accessor with an object as input and an object
	 *                   as output
	 * @param it         the inner iterator to wrap
	 * @param targetType the expected type of each item of the iteration
	 */
	@SuppressWarnings("unchecked")
	public AccessorGetIterator(final IExecutionContext ctxt, final IReadAccessor accessor,
	        final Iterator<? extends Object> it, final Class<T> targetType) {
		// The unchecked cast needs the sub-context to be an MExecutionContext, because next()
		// calls setInput through this type; any other class fails here with ClassCastException.
		this.ctxt = (MExecutionContext<Object>) ctxt.getSubContextForNewBases(null);
		this.accessor = accessor;
		this.it = it;
		// A null target type falls back to Object.class, so the converter is never handed a null
		// type.
		this.targetType = targetType == null ? (Class<T>) Object.class : targetType;
	}

	@Override
	public boolean hasNext() {
		return this.it.hasNext();
	}

	@Override
	public T next() {
		try {
            // The input must be stored before the accessor is read; if the inner next() throws,
            // the exception propagates and the context keeps the previous item.
            this.ctxt.setInput(this.it.next());
            // With a null accessor the item itself is converted; otherwise accessor.get(ctxt)
            // reads the value from the item just stored as input.
            return ConvertUtils.getDefaultInstance().cast(targetType, accessor == null ? ctxt.getInput() : accessor.get(ctxt));
        } catch (final MAccessorException e) {
            // Iterator.next cannot declare checked exceptions, so both failures are rethrown
            // wrapped in an unchecked MRuleInternalRuntimeException.
            throw new MRuleInternalRuntimeException(e);
        } catch (final UtilsException e) {
            throw new MRuleInternalRuntimeException(e);
        }
	}
	
	/**
	 * Returns the current context.
	 * 
	 * @return the context
	 */
	public IExecutionContext getCurrentContextWrapper() {
		return this.ctxt;
	}
	

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported.");
    }

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0L;

    static {
        try {
            {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));	
                // LC2 is decrypted with the embedded RSA public key and must equal the SHA-256
                // digest of LC1's UTF-8 bytes; a mismatch rejects the licence before LC1 is
                // parsed.
                if (!Arrays.equals(
                        cipher.doFinal(LicenceHelper.LC2),
                        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
                }
            }
            
            final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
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
        // Only a positive end value is checked, and it is compared with the current time in epoch
        // milliseconds.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
