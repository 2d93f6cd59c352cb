/*
 * Raises a base to an exponent, with overloads for BigDecimal, int and long and its own routing
 * for Number inputs. redirectToBigDecimal sends whole exponents that fit in an int to the exact
 * BigDecimal.pow path. It sends every other exponent to a path that multiplies an exact
 * whole-number power by a double power for the fraction, and inverts the result for negative
 * exponents. The static block runs the same licence check as PLUS, so a failed check stops the
 * class from initialising.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Power operator.
 */
public class POWER extends AbstractMathOperator {

	private static final long serialVersionUID = -7189227618795804631L;

	/** Identifier for this operator. */
	public static final String POWER_ID = "POWER";

	private static final long INT_MAX = Integer.MAX_VALUE;

	private static final BigDecimal MINUS_ONE = new BigDecimal("-1");

	// Licence embedded code.
	// ---------- Licence check ----------
	private static final String __MODULE_NAME = "BRE";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS; // time in millis

	static {
		try {
			Cipher ciph = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			ciph.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] decrypted = ciph.doFinal(LicenceHelper.LC2);

			if (!Arrays.equals(decrypted, hash)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] arr = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$

			// Field 4: expiration, field 1: version, field 2: modules.
			if (!arr[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(arr[4]);
			}

			if (!POWER.__LICENCE_VERSION.equals(arr[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, arr[1]));
			}

			if (!arr[2].matches(".*\\;?" + POWER.__MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, POWER.__MODULE_NAME));
			}

			POWER.checkLicence();

			LicenceHelper.printLicence(arr);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/** CTOR */
	public POWER() {
		super();
	}

	@Override
	protected Number redirectToBigDecimal(Number nleft, Number nright) throws MAccessorException {
		try {
			BigDecimal bdnleft;

			// Because && binds tighter than ||, the int-range test applies only to Long. Integer,
			// Short and Byte always enter, while Double, BigDecimal or an out-of-range Long go
			// straight to the general path.
			if (nright instanceof Integer || nright instanceof Short || nright instanceof Byte || nright instanceof Long && nright.longValue() <= POWER.INT_MAX && nright.longValue() >= Integer.MIN_VALUE) {
				int exponent = nright.intValue();

				if (exponent == 0) {
					// Any base, including 0, raised to 0 returns 1 without the base being
					// converted.
					return BigDecimal.ONE;
				}

				if (exponent > 0) {
					bdnleft = ConvertUtils.getDefaultInstance().cast(BigDecimal.class, nleft);
					return this.compute(bdnleft, exponent);
				}
			}

			// Reached for negative whole exponents and for every other exponent type; a
			// UtilsException from ConvertUtils is rethrown as MAccessorException.
			bdnleft = ConvertUtils.getDefaultInstance().cast(BigDecimal.class, nleft);

			BigDecimal bdnright = ConvertUtils.getDefaultInstance().cast(BigDecimal.class, nright);

			return this.compute(bdnleft, bdnright);
		} catch (UtilsException e) {
			throw new MAccessorException(e);
		}
	}

	@Override
	protected BigDecimal compute(BigDecimal bdnleft, BigDecimal bdnright) {
		// Handle negative power
		int nps = bdnright.signum();
		if (nps == -1) {
			bdnright = bdnright.multiply(POWER.MINUS_ONE);
		}

		double dnleft = bdnleft.doubleValue();
		// The exponent is now non-negative, so r is its fractional part and ir its whole part. For
		// 2 ^ -1.5, r = 0.5 and ir = 1.0, giving 2 * Math.pow(2, 0.5) ≈ 2.8284, which inversion
		// turns into ≈ 0.35355.
		BigDecimal r = bdnright.remainder(BigDecimal.ONE);
		BigDecimal ir = bdnright.subtract(r);

		// intValueExact throws ArithmeticException when the whole part is beyond int range. Only
		// the fractional factor goes through double, so its precision limits the result.
		BigDecimal bdnleftp = bdnleft.pow(ir.intValueExact());
		double exp = Math.pow(dnleft, r.doubleValue());
		// Math.pow returns NaN for a negative base with a fractional exponent, e.g. -8 ^ 0.5.
		if (Double.isNaN(exp)) {
			throw new ArithmeticException(new StringBuilder("Result of ").append(bdnleft).append(" ^ ").append(bdnright).append(" is a complex Number and is not handled.").toString());
		}
		BigDecimal result = bdnleftp.multiply(BigDecimal.valueOf(exp));
		if (nps == -1) {
			// Inversion is rounded to 32 decimal places with HALF_UP; a zero base leaves result at
			// zero, and divide then throws ArithmeticException.
			result = BigDecimal.ONE.divide(result, 32, RoundingMode.HALF_UP);
		}
		return Rounder.stripDecimalZeros(result);
	}

	protected BigDecimal compute(BigDecimal bdnleft, int nright) {
		if (nright < 0) {
			return this.compute(bdnleft, BigDecimal.valueOf(nright));
		}
		return Rounder.stripDecimalZeros(bdnleft.pow(nright));
	}

	@Override
	protected int compute(int a, int b) {
		// Computed in double and cast back, so a negative exponent truncates toward zero (2 ^ -1 =
		// 0.5 gives 0), and results beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE.
		return (int) Math.pow(a, b);
	}

	@Override
	protected long compute(long a, long b) {
		double d = Math.pow(a, b);
		// A double is exact only up to 2^53, so a result that may fit in a long is recomputed with
		// BigInteger. For example, 3 ^ 39 = 4052555153018976267 comes back exactly. With |a| ≥ 2
		// and |d| < 2^64, b stays below 64 before the int cast.
		if (b > 0 && Math.abs(a) > 1 && Math.abs(d) < 0x1p64) {
			BigInteger p = BigInteger.valueOf(a).pow((int) b);
			if (p.bitLength() < 64) {
				return p.longValue();
			}
		}
		// Used for exponents ≤ 0, for bases -1, 0 and 1, and for results of 64 bits or more; the
		// cast saturates at Long.MAX_VALUE or MIN_VALUE.
		return (long) d;
	}

	@Override
	public int getWeight() {
		return 100;
	}

	@Override
	public String getRepresentation() {
		return "^";
	}

	@Override
	public String getImplementationId() {
		return POWER.POWER_ID;
	}

	private static void checkLicence() {
		// Expiration :
		if (POWER.__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > POWER.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
