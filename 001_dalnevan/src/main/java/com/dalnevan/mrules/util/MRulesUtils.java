package com.dalnevan.mrules.util;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.util.iterate.ArrayIterator;
import com.dalnevan.mrules.util.iterate.EnumIterator;
import com.dalnevan.mrules.util.iterate.UniqueIterator;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Most generic methods to use in this implementation.
 *
 */
public final class MRulesUtils
{
	
    /**
     * Module name required in the licence.
     */
    private static final String __MODULE_NAME                   = "BRE";

    /**
     * Expected licence version.
     */
    private static final String __LICENCE_VERSION               = "2";

    /**
     * Licence ending date, in milliseconds.
     */
    private static long         __LICENCE_ENDS                  = 0l;

    /**
     * Every static helper here depends on this block. If the licence check fails, the first call
     * to any of them throws ExceptionInInitializerError.
     */
    static
    {
        try
        {
            Cipher cipher;
            X509EncodedKeySpec keySpec;
            KeyFactory keyFactory;

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keySpec = new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
            keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(keySpec));

            // The decrypted LC2 must equal the SHA-256 of LC1's UTF-8 bytes. Any other result is
            // rejected as invalid.
            if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                String[] data = LicenceHelper.LC1.split("\\|");

                // A blank end date leaves 0, meaning no expiry.
                if (!data[4].trim().isEmpty())
                {
                    __LICENCE_ENDS = Long.parseLong(data[4]);
                }

                if (!__LICENCE_VERSION.equals(data[1]))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, data[1]));
                }

                // The separators are optional, so any module field containing "BRE" is accepted.
                if (!data[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                checkLicence();

                LicenceHelper.printLicence(data);
            }
            else
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
        }
        catch (LicenceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Failures other than LicenceException, such as a short licence string or a crypto
            // error, become MRE_LICENCE_INVALID.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Disabled constructor.
     */
    private MRulesUtils()
    {
    }

    /**
     * Create a string filled with spaces. Used for debug informations.
     * @param level The level, which is the number of spaces.
     * @return The string filled with spaces, if level is greater than 0. Else,
     *      it returns an empty string.
     */
    public static String getSpaces(
            int level
            )
    {
        return getSpaces(level, null);
    }

    /**
     * Create a string filled with spaces. Used for debug informations.
     * @param level The level, which is the number of spaces.
     * @param maxLevel The maximum level which may be used in cases where you
     *      reach a level you can hardly detect.
     *      Can be <code>null</code>.
     * @return The string filled with spaces, if level is greater than 0. Else,
     *      it returns an empty string.
     */
    public static String getSpaces(
            int level,
            Integer maxLevel
            )
    {
        // Zero or negative levels give an empty string without allocating.
        if (level <= 0)
        {
            return "";
        }
        else
        {
            // maxLevel caps the width: level 10 with maxLevel 4 gives 4 spaces. A maxLevel of 0
            // also gives an empty string.
            level = (maxLevel!=null&&maxLevel<=level)?maxLevel:level;

            StringBuilder sb = new StringBuilder(level);

            sb.setLength(level);

            for (int i=0;i<level;i++)
            {
                sb.setCharAt(i, ' ');
            }

            return sb.toString();
        }
    }


    /**
     * Creates a valid {@link Iterator} from the given value. If the value is
     * an {@link Iterator} or an {@link Iterable} or an {@link Enumeration}
     * or an array, then it will return an {@link Iterator} over this object.
     * Else, it will throw an exception.
     *
     * @param value The value for which an {@link Iterator} is requested.
     * @return The built-in {@link Iterator}.
     * @throws MAccessorException If the object is not iterable.
     *
     * @see #getIterator(Object, boolean)
     *
     */
    public static Iterator<?> getIterator(
            Object value
            ) throws MAccessorException
    {
        return getIterator(value, false);
    }

    /**
     * Creates a valid {@link Iterator} from the given value. If the value is
     * an {@link Iterator} or an {@link Iterable} or an {@link Enumeration}
     * or an array, then it will return an {@link Iterator} over this object.
     * Else, it will throw an exception, unless simulateForSingleValue is set.
     *
     * @param value The value for which an {@link Iterator} is requested.
     * @param simulateForSingleValue Should it simulate an {@link Iterator}
     *      if the value is not iterable.
     * @return The built-in {@link Iterator}.
     * @throws MAccessorException If the object is not iterable.
     *
     */
    public static Iterator<?> getIterator(
            Object value,
            boolean simulateForSingleValue
            ) throws MAccessorException
    {
        Iterator<?> result;

        // A null value is not rejected; it is passed to ArrayIterator as null instead of raising
        // the collection error.
        if (value == null)
        {
            result  = new ArrayIterator(null);
        }
        else if (Iterator.class.isAssignableFrom(value.getClass()))
        {
            // The caller's own iterator is returned, not a copy, so consuming the result advances
            // it.
            result = (Iterator<?>) value;
        }
        else if (Enumeration.class.isAssignableFrom(value.getClass()))
        {
            result = new EnumIterator(((Enumeration<?>) value));
        }
        else if (value.getClass().isArray())
        {
            // The tests run in this order, so an object that is both an Iterator and an Iterable
            // is treated as an Iterator.
            result = new ArrayIterator(value);
        }
        else if (Iterable.class.isAssignableFrom(value.getClass()))
        {
            result = ((Iterable<?>) value).iterator();
        }
        else
        {
            // Values that fit none of the cases, such as a String or a Map, are either wrapped as
            // a one-element iterator or rejected.
            if (simulateForSingleValue)
            {
                result = new UniqueIterator<Object>(value);
            }
            else
            {
                throw new MAccessorException(
                        new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED));
            }
        }

        return result;
    }

    /**
     * Reads all the datas of the given stream as a {@link String}.
     * You should add a check on maximum bytes allowed to be read, but it's
     * not expected here.
     *
     * @param resource The resource to read as a String. When not found, the
     *      NULL pointer exception will be thrown and not caught.
     * @return The full stream, as a {@link String}.
     * @throws IOException If the stream was not readable.
     */
    public static String getContent(
            String resource
            ) throws IOException
    {
        return getContent(ResourceLoader.getResourceAsStream(resource));
    }

    /**
     * Reads all the datas of the given stream as a {@link String}.
     * You should add a check on maximum bytes allowed to be read, but it's
     * not expected here.
     *
     * @param instream The data of this stream are read as a {@link String}.
     *      {@link InputStream#close()} is called at the end of this method.
     * @return The full stream, as a {@link String}.
     * @throws IOException If the stream was not readable.
     */
    public static String getContent(
            InputStream instream
            ) throws IOException
    {
        try
        {
	        // The platform default charset is used, so the same bytes may decode differently on
	        // JVMs with different defaults. A null stream makes the InputStreamReader constructor
	        // throw NullPointerException.
	        return getContent(new InputStreamReader(instream, Charset.defaultCharset().name()));
        }
        finally
        {
        	// The nested call already closes the reader and the stream with it. This close also
        	// covers the case where the reader could not be built.
        	if (instream!=null)
        	{
        		try
        		{
        			instream.close();
        		}
        		catch (IOException ioe)
        		{
        			// Errors on close are ignored.
        		}
        	}
        }
    }

    /**
     * Reads all the datas of the given stream as a {@link String}.
     * You should add a check on maximum bytes allowed to be read, but it's
     * not expected here.
     *
     * @param reader The data of this reader are read as a {@link String}.
     *      {@link Reader#close()} is called at the end of this method.
     * @return The full stream, as a {@link String}, or null if the reader
     *      is null.
     * @throws IOException If the stream was not readable.
     */
    public static String getContent(
            Reader reader
            ) throws IOException
    {
        if (reader!=null)
        {
	        try
	        {
	        	char[] buf	= new char[1024];
		        // read returns -1 at end of input, which ends the loop. With a non-empty buffer it
		        // blocks rather than returning 0.
		        int rd		= reader.read(buf);
	
		        // 4096 is only the starting capacity; the builder grows for longer content.
		        StringBuilder sb = new StringBuilder(4096);
	
		        while (rd > 0)
		        {
		            sb.append(buf, 0, rd);
		            rd = reader.read(buf);
		        }
	
		        return sb.toString();
	        }
	        finally
	        {
	        	try
	        	{
	        		// Errors on close are swallowed so they cannot replace the content being
	        		// returned or an exception from read.
	        		reader.close();    
	        	}
	        	catch (IOException ioe)
	        	{
	                // Errors on close are ignored.
	        	}
	        }
        }
        else
        {
        	// Unlike the InputStream overload, a null reader gives null instead of an exception.
        	return null;
        }
    }

    /**
     * Checks that the licence ending date, if any, has not been reached.
     * 
     * @throws LicenceException If the jar can not be used anymore.
     */
    private static void checkLicence(
            ) throws LicenceException
    {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
