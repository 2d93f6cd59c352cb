/*
 * Writes indented text to a Writer or a byte stream, putting four spaces per nesting level at the
 * start of each line. Each writeln sets isLineBegin, and the next write clears it after writeTabs
 * has written the indentation once. Only incLevel and decLevel change the level. Outable values
 * render themselves by calling back into this same instance, so they can nest levels and lines
 * inside their output. Loading the class first runs a licence check, and if that check fails the
 * class cannot be initialised.
 */
package com.dalnevan.mrules.util.out;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class OuterWithLevel extends Outer
{
	/**
	 * Nesting depth. Each unit adds four spaces at the start of a line, so level 2 gives eight
	 * spaces.
	 */
	int level = 0;

	/**
	 * Starts true so that the first line is indented too; it stays false until the next writeln.
	 */
	boolean isLineBegin = true;

	private static final String     __MODULE_NAME     = "BRE";
	private static final String     __LICENCE_VERSION = "2";
	private static       long       __LICENCE_ENDS    = 0;

	static {
		// Runs once at class load. The RSA-decrypted LC2 must equal the SHA-256 digest of LC1's
		// UTF-8 bytes. LC1, split on '|', must then have "2" in field 1 and contain BRE in field
		// 2, counting fields from zero. A non-blank field 4 is read as the expiry in epoch
		// milliseconds. Any exception escaping here makes class initialisation fail.
		try {
			final String[] licenceFields;

			final Cipher licenceReader = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			licenceReader.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQPELoBFsjqJXDZVBFYMMqVdJWIXAMOMegvTllNvd1iwqSCj4K2FnPpUdbmCUH+5OT9kn96gvpGWFR4c5dO9Jyj3KJdcaL0iccwSihxp6iCU/FhCoYFCFpFUSD==".toCharArray()))));

			// Check Signature
			if (!Arrays.equals(licenceReader.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Check Licence
			if (!(licenceFields = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
				//Licence finish
				__LICENCE_ENDS = Long.parseLong(licenceFields[4]);
			}
			if (!__LICENCE_VERSION.equals(licenceFields[1])) {
				//Licence version are not same
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceFields[1]));
			}
			if (!licenceFields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				//Unauthorized module attempt to use licenced code
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licenceFields);
		}
		catch (LicenceException e) {
			throw e;
		}
		catch (Exception e) {
			// Errors other than a licence failure are reported as an invalid licence with the
			// cause attached. Examples are an unknown algorithm, a bad key, fewer than five fields
			// or an unparseable expiry.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	/****************************************************************************************************/
	/* CONSTRUCTOR */
	/***************/
	public OuterWithLevel(final Writer w)
	{
		super(w);
	}

	public OuterWithLevel(final OutputStream os)
	{
		super(os);
	}

	public OuterWithLevel(final OutputStream os, final String charset)
	{
		super(os, charset);
	}

	public OuterWithLevel incLevel()
	{
		level++;
		return this;
	}

	public OuterWithLevel decLevel()
	{
		// The test comes before the decrement, so a level of 0 becomes -1. writeTabs then writes
		// nothing, because -1 << 2 is -4 and the loop never runs.
		if (level >= 0) {
			level--;
		}
		return this;
	}

	public int getLevel()
	{
		return level;
	}

	public OuterWithLevel writeln(Object a) throws IOException
	{
		// write(a) writes the indentation before the content. A null argument still gets the
		// indentation, followed by the newline.
		write(a).write('\n');
		isLineBegin = true;
		return this;
	}

	public OuterWithLevel writeln(Iterable<? extends Outable> c) throws IOException
	{
		if (c != null) {
			for (Outable o : c) {
				// Each element goes on its own line at the current level. A null iterable writes
				// nothing, and a null element writes only the indentation and a newline.
				writeln(o);
			}
		}
		return this;
	}

	public OuterWithLevel writeln(Outable a) throws IOException
	{
		write(a).write('\n');
		isLineBegin = true;
		return this;
	}

	public OuterWithLevel writeln(String str) throws IOException
	{
		// A null string skips write(str), but write('\n') still writes the indentation first, so
		// the result is an indented blank line.
		write(str).write('\n');
		isLineBegin = true;
		return this;
	}

	@Override
	public OuterWithLevel write(char c) throws IOException
	{
		writeTabs();
		super.write(c);
		return this;
	}

	@Override
	public OuterWithLevel write(Object a) throws IOException
	{
		// Outable values are sent to write(Outable), so they render through toString(this) rather
		// than Object.toString.
		if (a instanceof Outable) {
			write((Outable) a);
			return this;
		}
		else {
			writeTabs();
			// Outer.write(Object) forwards to write(String), which dispatches back to this class.
			// writeTabs has already cleared isLineBegin by then, so the indentation is not written
			// twice.
			super.write(a);
			return this;
		}
	}

	public OuterWithLevel write(Iterable<? extends Outable> c) throws IOException
	{
		writeTabs();
		write('[');
		if (c != null) {
			boolean isFirst = true;
			for (Outable o : c) {
				if (!isFirst) {
					// Items are separated by ", ", so two items give "[a, b]". A null or empty
					// iterable gives "[]".
					write(", ");
				}
				write(o);
				isFirst = false;
			}
		}
		write(']');
		return this;
	}

	public OuterWithLevel write(Outable a) throws IOException
	{
		if (a != null) {
			writeTabs();
			// The Outable writes into this same instance, so its own incLevel, decLevel and
			// writeln calls change the indentation seen here.
			a.toString(this);
		}
		return this;
	}

	@Override
	public OuterWithLevel write(String str) throws IOException
	{
		if (str != null) {
			writeTabs();
			super.write(str);
		}
		return this;
	}

	private void writeTabs() throws IOException
	{
		if (isLineBegin) {
			int level = this.level << 2; // * 4
			while (level > 0) {
				// This uses super.write on purpose. The overridden write(char) would call
				// writeTabs again while isLineBegin is still true and recurse without end.
				super.write(' ');
				level--;
			}
			isLineBegin = false;
		}
	}

	public static String toString(final Outable outable)
	{
		String result = "";
		// 1024 is only the starting capacity; the buffer grows as needed.
		final CharArrayWriter writer = new CharArrayWriter(1024);
		final OuterWithLevel outer = new OuterWithLevel(writer);

		try {
			outable.toString(outer);
			// result is assigned only after rendering finishes, so an IOException returns "" and
			// no partial text. A null outable throws NullPointerException, which is not caught.
			result = writer.toString();
		}
		catch (final IOException e) {
		}
		finally {
			try {
				outer.close();
			}
			catch (final IOException e) {
			}
		}
		return result;
	}

	private static final void checkLicence() {
		// An expiry of 0 or less means there is no end date. The check runs only from the static
		// block, so it applies once, when the class loads.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
