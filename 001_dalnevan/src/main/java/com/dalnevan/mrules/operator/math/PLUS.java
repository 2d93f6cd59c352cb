/*
 * Adds two numbers for the math operators, with overrides of AbstractMathOperator for BigDecimal,
 * int and long operands, and reports the symbol "+", the identifier PLUS_ID and weight 100.
 * Loading the class first runs a licence check in the static block, covering the licence text, its
 * version, its module list and its expiry. Any failure there stops the class from initialising, so
 * no PLUS can then be created.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Summation operator.
 */
public class PLUS extends AbstractMathOperator {

	private static final long serialVersionUID = -7189227618795804631L;

	/** Identifier for this operator. */
	public static final String PLUS_ID = "PLUS";

	// Licence embedded code.
	// ---------- Licence check ----------
	private static final String __MODULE_NAME = "BRE";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS; // time in millis

	static {
		try {
			// LC2 decrypted with the embedded RSA public key must equal the SHA-256 digest of the
			// UTF-8 bytes of LC1, or the check fails with MRE_LICENCE_INVALID.
			Cipher ciph = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			ciph.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] decrypted = ciph.doFinal(LicenceHelper.LC2);

			if (!Arrays.equals(decrypted, hash)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// If LC1 has fewer than five '|' fields, arr[4] throws ArrayIndexOutOfBoundsException,
			// which the last catch turns into MRE_LICENCE_INVALID.
			String[] arr = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$

			// Field 4: expiration, field 1: version, field 2: modules.
			if (!arr[4].trim().isEmpty()) {
				// A blank field leaves the expiry at 0, which checkLicence treats as no limit; a
				// non-numeric value throws NumberFormatException and is reported as
				// MRE_LICENCE_INVALID.
				__LICENCE_ENDS = Long.parseLong(arr[4]);
			}

			if (!PLUS.__LICENCE_VERSION.equals(arr[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, arr[1]));
			}

			// Both semicolons and the surrounding text are optional, so this matches whenever
			// field 2 contains BRE anywhere, e.g. "CORE;BRE".
			if (!arr[2].matches(".*\\;?" + PLUS.__MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, PLUS.__MODULE_NAME));
			}

			PLUS.checkLicence();

			LicenceHelper.printLicence(arr);
		} catch (LicenceException e) {
			// LicenceException is rethrown unchanged so its own message survives. Either exception
			// escaping the static block fails class initialisation with
			// ExceptionInInitializerError.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/** CTOR */
	public PLUS() {
		super();
	}

	@Override
	protected BigDecimal compute(BigDecimal nleft, BigDecimal nright) {
		// BigDecimal.add keeps the larger scale, e.g. 1.50 + 2.5 gives 4.00, before
		// Rounder.stripDecimalZeros is applied.
		return Rounder.stripDecimalZeros(nleft.add(nright));
	}

	@Override
	protected int compute(int a, int b) {
		// Plain Java addition wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE,
		// and the long overload behaves the same way.
		return a + b;
	}

	@Override
	protected long compute(long a, long b) {
		return a + b;
	}

	@Override
	public int getWeight() {
		return 100;
	}

	@Override
	public String getRepresentation() {
		return "+"; //$NON-NLS-1$
	}

	@Override
	public String getImplementationId() {
		return PLUS.PLUS_ID;
	}

	private static void checkLicence() {
		// Expiration :
		if (PLUS.__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > PLUS.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
