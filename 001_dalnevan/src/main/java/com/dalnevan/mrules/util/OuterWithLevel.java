/*
 * Writes text, plain objects and addons to an underlying Outer sink, indenting each line by four
 * spaces per level. Callers raise and lower the level with incLevel and decLevel around nested
 * output. Every write passes through writeTabs, which pads only the first write after a line
 * break; each writeln ends the line and turns that padding back on. Addons render themselves by
 * calling back into this writer, so their output picks up the current indentation.
 */
package com.dalnevan.mrules.util;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class OuterWithLevel extends Outer {

	/**
	 * Current indentation depth; decLevel stops at zero, so it never goes negative.
	 */
	int level = 0;
	boolean isLineBegin = true;
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Licence end as epoch milliseconds; 0 means the licence has no end date.
	 */
	private static long __LICENCE_ENDS;

	static {
		// Verifies the signed licence: signature, expiry, version and module
		__LICENCE_ENDS = 0L;
		// A LicenceException thrown here escapes the static initialiser, so the class cannot be
		// initialised. Any other failure is rewrapped as an invalid-licence error, including a
		// licence text with fewer than five '|' fields.
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()))));
			// LC1 is accepted only if decrypting LC2 with the public key yields exactly the
			// SHA-256 digest of LC1's UTF-8 bytes.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Index 1 holds the version, index 2 the module list and index 4 the optional end
			// time.
			final String[] parts = LicenceHelper.LC1.split("\\|");
			if (!parts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(parts[4]);
			}
			if (!__LICENCE_VERSION.equals(parts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
			}
			if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// Expiry is tested only after signature, version and module have passed.
			checkLicence();
			LicenceHelper.printLicence(parts);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public OuterWithLevel(Writer writer) {
		super(writer);
	}

	public OuterWithLevel(OutputStream out) {
		super(out);
	}

	public OuterWithLevel(OutputStream out, String encoding) {
		super(out, encoding);
	}

	public OuterWithLevel incLevel() {
		level++;
		return this;
	}

	public OuterWithLevel decLevel() {
		if (level > 0) {
			level--;
		}
		return this;
	}

	public int getLevel() {
		return level;
	}

	public OuterWithLevel writeln(Object obj) throws IOException {
		write(obj).write('\n');
		isLineBegin = true;
		return this;
	}

	/**
	 * Writes each addon on its own line. A null iterable writes nothing, not even a blank line.
	 */
	public OuterWithLevel writeln(Iterable<? extends IAddon> obj) throws IOException {
		if (obj != null) {
			for (IAddon eachObj : obj) {
				writeln(eachObj);
			}
		}
		return this;
	}

	public OuterWithLevel writeln(IAddon obj) throws IOException {
		write(obj).write('\n');
		isLineBegin = true;
		return this;
	}

	/**
	 * A null string writes nothing, so the newline's own writeTabs call emits the indent just
	 * before the line break.
	 */
	public OuterWithLevel writeln(String str) throws IOException {
		write(str).write('\n');
		isLineBegin = true;
		return this;
	}

	@Override
	public OuterWithLevel write(char car) throws IOException {
		writeTabs();
		super.write(car);
		return this;
	}

	@Override
	public OuterWithLevel write(Object obj) throws IOException {
		if (obj instanceof IAddon) {
			write((IAddon) obj);
		} else {
			writeTabs();
			super.write(obj);
		}
		return this;
	}

	/**
	 * Writes a bracketed, comma-separated list on the current line: two addons a and b give [a,
	 * b], and null gives []. Only the first inner write pads, because writeTabs clears
	 * isLineBegin.
	 */
	public OuterWithLevel write(Iterable<? extends IAddon> obj) throws IOException {
		writeTabs();
		write('[');
		if (obj != null) {
			boolean first = true;
			for (IAddon eachObj : obj) {
				if (!first) {
					write(", ");
				}
				write(eachObj);
				first = false;
			}
		}
		write(']');
		return this;
	}

	/**
	 * A null addon is skipped. The addon writes itself through toString(this), so every line it
	 * starts after a writeln is indented at the current level.
	 */
	public OuterWithLevel write(IAddon obj) throws IOException {
		if (obj != null) {
			writeTabs();
			obj.toString(this);
		}
		return this;
	}

	@Override
	public OuterWithLevel write(String str) throws IOException {
		if (str != null) {
			writeTabs();
			super.write(str);
		}
		return this;
	}

	private void writeTabs() throws IOException {
		if (isLineBegin) {
			// Shifting by 2 gives four spaces per level, so level 3 pads 12 spaces. Calling
			// super.write keeps the padding from re-entering writeTabs.
			for (int i = level << 2; i > 0; i--) {
				super.write(' ');
			}
			isLineBegin = false;
		}
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
