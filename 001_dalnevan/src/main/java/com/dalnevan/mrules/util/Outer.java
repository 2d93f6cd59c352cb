package com.dalnevan.mrules.util;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Handy class to mix {@link Writer} and {@link OutputStream}.
 * 
 */
public class Outer implements Closeable
{
	/**
	 * The writer to write in, if any. Takes precedence over {@link #os}.
	 */
    protected final Writer w;
    /**
     * The stream to write in, used when {@link #w} is null.
     */
    protected final OutputStream os;
    /**
     * Charset used to write in {@link #os}. Null if {@link #os} is null.
     */
    protected final Charset charset;
    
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
     * Loading Outer fails unless the licence string verifies and passes the version, module and
     * expiry checks. Each failure ends as a LicenceException.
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

            // LC2 decrypted with the key must equal the SHA-256 of LC1's UTF-8 bytes.
            if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            {
                String[] data = LicenceHelper.LC1.split("\\|");

                // A blank end date means no expiry; a non-numeric one means an invalid licence.
                if (!data[4].trim().isEmpty())
                {
                    __LICENCE_ENDS = Long.parseLong(data[4]);
                }

                if (!__LICENCE_VERSION.equals(data[1]))
                {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, data[1]));
                }

                // The separators are optional, so any module field containing "BRE" passes.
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
            // A short licence string or any crypto error is reported as invalid, with the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Constructor.
     * 
     * @param w		The writer to write in.
     */
    public Outer(
            Writer w
            )
    {
    	this(w, null, null);
    }
    
    /**
     * Constructor. The default charset is used.
     * 
     * @param os		The stream to write in.
     * @see Charset#defaultCharset()
     */
    public Outer(
            OutputStream os
            )
    {
    	this(null, os, null);
    }
    
    /**
     * Constructor.
     * 
     * @param os		The stream to write in.
     * @param charset	The charset to use for writing. If null is specified,
     * 					the default charset is used.
     * @throws UnsupportedCharsetException If the charset is not valid.
     * @see Charset#defaultCharset()
     */
    public Outer(
            OutputStream os,
            String charset
            )
    {
    	this(null, os, charset);
    }
    
    /**
     * 
     * Constructor.
     * @param w The writer to write in, may be null.
     * @param os The stream to write in, may be null.
     * @param charset The charset name used with the stream, or null for the
     * 				default charset.
     * @throws UnsupportedCharsetException If the charset is not valid.
     */
    private Outer(
    		Writer 			w,
    		OutputStream 	os,
    		String 			charset
    		)
    {
        // The public constructors set only one target. If both were set, the writer would win and
        // the stream would be ignored by writes and close.
        this.w  = w;
        this.os = os;
        
        if (os!=null)
        {
	        if (charset==null)
	        {
	        	this.charset = Charset.defaultCharset();
	        }
	        else
	        {
	        	// A bad name throws IllegalCharsetNameException or UnsupportedCharsetException
	        	// here, at construction, rather than on the first write.
	        	this.charset = Charset.forName(charset);
	        }
        }
        else
        {
        	// The charset stays null for writers. The write methods use it only when w is null and
        	// os is not, so it is never dereferenced while null.
        	this.charset = null;
        }
    }
    
    /**
     * Writes a char.
     * 
     * @param c The char.
     * @return The {@link Outer} itself, for chain calls.
     * @throws IOException If the {@link Writer} or {@link OutputStream} throws
     * 				an {@link IOException}.
     */
    public Outer write(
            char c
            ) throws IOException
    {
    	// When both targets are null, for example after new Outer((Writer) null), writes are
    	// silently dropped.
    	if (this.w!=null)
    	{
    		this.w.write(c);
    	}
    	else if (this.os!=null)
    	{
    		// Each char is encoded on its own. A supplementary character written as two separate
    		// chars becomes two replacement sequences, because getBytes replaces unpaired
    		// surrogates.
    		this.os.write(Character.toString(c).getBytes(this.charset.name()));
    	}
    	
        return this;
    }

    /**
     * Writes a {@link String} representation of the given {@link Object}.
     * If your {@link Object} is null, then this method will not write any
     * information.
     * 
     * @param o The object to write.
     * @return The {@link Outer} itself, for chain calls.
     * @throws IOException If the {@link Writer} or {@link OutputStream} throws
     * 				an {@link IOException}.
     */
    public Outer write(
            Object o
            ) throws IOException
    {
        if (o==null)
        {
            return this;
        }
        else
        {
        	return write(o.toString());
        }
    }
    
    /**
     * Writes a {@link String}.
     * If your {@link String} is null, then this method will not write any
     * information.
     * 
     * @param s The string to write.
     * @return The {@link Outer} itself, for chain calls.
     * @throws IOException If the {@link Writer} or {@link OutputStream} throws
     * 				an {@link IOException}.
     */
    public Outer write(
    		String s
            ) throws IOException
    {
        if (s==null)
        {
            return this;
        }
        else
        {
        	if (this.w!=null)
        	{
        		this.w.write(s);
        	}
        	else if (this.os!=null)
        	{
        		// The bytes go straight to the stream with no buffering, so many small writes mean
        		// many stream calls.
        		this.os.write(s.getBytes(this.charset.name()));
        	}

            return this;
        }
    }

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException
	{
    	// Closes the caller's writer or stream as well. Nothing further can be written through
    	// either after this.
    	if (this.w!=null)
    	{
    		this.w.close();
    	}
    	else if (this.os!=null)
    	{
    		this.os.close();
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
