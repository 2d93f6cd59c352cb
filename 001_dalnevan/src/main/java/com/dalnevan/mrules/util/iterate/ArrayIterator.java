/*
 * Steps through any Java array, primitive or object, by index through java.lang.reflect.Array,
 * optionally converting each element to an expected type. The length is fixed when the iterator is
 * built, and next() both reads and advances the index. A null array gives an empty iteration, and
 * the static initializer verifies the licence once, when the class is first initialized.
 */
package com.dalnevan.mrules.util.iterate;

import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

/**
 * An Iterator decorator for the content of an array.<br>
 */
public final class ArrayIterator implements Iterator<Object> {

    /**
     * Kept as Object so arrays of primitives can be read; Array.get returns their elements boxed.
     */
    private final Object array;
    /**
     * Position of the next element to return; it runs from 0 up to length and never moves back.
     */
    private int index = 0;
    private final int length;
    private final Class<?> expectedType;

    /**
     * Creates a new ArrayIterator with the given array.
     * 
     * @param array
     *            the array to iterate among objects.
     */
    public ArrayIterator(final Object array) {
        this(array, null);
    }

    /**
     * Creates a new ArrayIterator with the given array.
     * 
     * @param array
     *            the array to iterate among objects.
     * @param expectedType
     *            the expected type for each element
     */
    public ArrayIterator(final Object array, final Class<?> expectedType) {
        // A null array gives length 0, so hasNext() is false at once; a non-array object makes
        // Array.getLength throw IllegalArgumentException here.
        this.length = array == null ? 0 : Array.getLength(array);
        this.array = array;
        this.expectedType = expectedType;
    }

    @Override
    public final boolean hasNext() {
        // For an array of length 3 this is true at indexes 0, 1 and 2, and false from 3 on.
        if (this.index < this.length) {
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        if (this.hasNext()) {
            try {
                // Without an expected type the element is returned as read, with no conversion.
                if (expectedType == null) {
                    // The post-increment returns the element at index and then moves on: at index
                    // 0 it returns element 0 and leaves index at 1.
                    return Array.get(this.array, this.index++);
                }
                // The index is advanced before the conversion runs, so when cast fails the element
                // is still consumed and the next call returns the following one.
                return ConvertUtils.getDefaultInstance().cast(expectedType, Array.get(this.array, this.index++));
            } catch (final UtilsException e) {
                throw new MRuleInternalRuntimeException(e);
            }
        }
        // Called past the end, next() throws NoSuchElementException as the Iterator contract
        // requires.
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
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
                if (!Arrays.equals(
                        cipher.doFinal(LicenceHelper.LC2),
                        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
                }
            }
            
            final String[] _LICENCE = LicenceHelper.LC1.split("\\|");
            if (!_LICENCE[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(_LICENCE[4]);
            
            // The licence must carry version 2 in field 1; the message reports the version that
            // was found.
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
