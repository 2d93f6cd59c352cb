package com.dalnevan.mrules.util.out;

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
 * Sends text to a Writer or to an OutputStream. If both were set, the Writer wins in every write
 * and in close; if neither is set, writes and close do nothing.
 */
public class Outer implements Closeable
{
	protected final Writer w;

	protected final OutputStream os;

	protected final Charset charset;

	//First initialisation to make sure, that all variables are declared or dereferenced
	private static final String     __MODULE_NAME     = "BRE";
	private static final String     __LICENCE_VERSION = "2";
	/**
	 * Epoch milliseconds compared with System.currentTimeMillis(); zero means no end date.
	 */
	private static       long       __LICENCE_ENDS    = 0;

	static {
		try {
			final String[] licenceFields;

			// LC2 decrypted with the embedded RSA public key must equal the SHA-256 digest of
			// LC1's UTF-8 bytes, or the licence is rejected.
			final Cipher licenceReader = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			licenceReader.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE==".toCharArray()))));

			// Check Signature
			if (!Arrays.equals(licenceReader.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Check Licence
			if (!(licenceFields = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
				//Licence finish
				__LICENCE_ENDS = Long.parseLong(licenceFields[4]);
			}
			// LC1 needs at least five '|' fields (1 is the version, 2 the modules, 4 the end
			// time); fewer fails with an index error that the catch reports as
			// MRE_LICENCE_INVALID.
			if (!__LICENCE_VERSION.equals(licenceFields[1])) {
				//Licence version are not same
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceFields[1]));
			}
			// Both ';' are optional and the pattern is wrapped in .*, so any field 2 that contains
			// the module name passes.
			if (!licenceFields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				//Unauthorized module attempt to use licenced code
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// Must stay after field 4 is parsed, since the expiry test reads __LICENCE_ENDS.
			checkLicence();
			LicenceHelper.printLicence(licenceFields);
		}
		catch (LicenceException e) {
			// Keeps the specific licence message. Any other failure becomes MRE_LICENCE_INVALID,
			// and either one stops this class from initialising.
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/****************************************************************************************************/
	/* CONSTRUCTOR */
	/***************/
	/**
	 *	Initialize from the given Writer 
	 *
	 *	@param w the writer to output string stream to
	 */
	public Outer(final Writer w)
	{
		this(w, null, null);
	}

	/**
	 *	Initialize from the given Stream
	 *	Charset is the default system one
	 *
	 *	@param os the stream to output string to 
	 */
	public Outer(final OutputStream os)
	{
		this(null, os, null);
	}

	/**
	 *	Initialize from the given Stream
	 *
	 *	@param os the stream to output string to 
	 *	@param charset the charset of the byte array output
	 */
	public Outer(final OutputStream os, final String charset)
	{
		this(null, os, charset);
	}

	/**
	 *	Private generic constructor for option handling
	 *
	 *	@param w the writer to output string stream to
	 *	@param os the stream to output string to 
	 *	@param charset the charset of the byte array output
	 */
	private Outer(final Writer w, final OutputStream os, final String charset)
	{
		this.w = w;
		this.os = os;
		//Get charset
		if (os != null) {
			if (charset == null) {
				// The charset is only used on the stream path; with a Writer it stays null.
				this.charset = Charset.defaultCharset();
			}
			else {
				this.charset = Charset.forName(charset);
			}
		}
		else {
			this.charset = null;
		}
	}

	public Outer write(final char c) throws IOException
	{
		if (w != null) {
			w.write(c);
		}
		else if (os != null) {
			os.write(Character.toString(c).getBytes(this.charset.name()));
		}
			return this;
	}

	public Outer write(final Object o) throws IOException
	{
		// Null is skipped rather than written as "null".
		if (o == null) {
			return this;
		}
		return write(o.toString());
	}

	public Outer write(final String str) throws IOException
	{
		if (str == null) {
			return this;
		}
		if (w != null) {
			w.write(str);
		}
		else if (os != null) {
			os.write(str.getBytes(this.charset.name()));
		}
			return this;
	}

	public void close() throws IOException
	{
		if (w != null) {
			w.close();
		}
		else if (os != null) {
			os.close();
		}
	}

	private static final void checkLicence() {
		// Zero or negative means the licence never expires.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
