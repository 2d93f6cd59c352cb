/*
 * Divides the first numeric value by each following one, in order, with a Rounder controlling the
 * scale of the result. Compilation is delegated to MArithmeticAccessor, and then a Rounder is
 * required. evaluate runs through the values, dividing with a wide working scale, and leaves the
 * final division to lastDivision, which applies the Rounder's scale, rounding mode and strip.
 * Loading the class runs the same licence check as Abs.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * DIVIDE is an {@link IReadAccessor} that returns <code>sources[0] / sources[i] ...</code>
 * <p>
 * Sources can be:
 * <ul>
 * <li>a property source: read from a collection</li>
 * <li>a list: read each accessor and use those results</li>
 * </ul>
 * </p>
 */
public class Divide extends MArithmeticAccessor {

	private static final long serialVersionUID = 6732730263347898588L;

	public static final String DIVIDE_ID = "DIVIDE";

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Epoch-millisecond end of the licence, parsed in the static block; 0 means no expiry.
	 */
	private static long __LICENCE_ENDS = 0l;
	//$CSOFF$
	static {
		// The licence is checked exactly as in Abs: RSA signature over LC1, version "2", module
		// "BRE", then expiry. Any failure stops class initialisation.
		try {
			Cipher cipher;
			(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			
			// CHECK LICENCE VALIDITY
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] licence = LicenceHelper.LC1.split("\\|");

			// RETRIEVE END DATE
			if (!licence[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licence[4]);
			} else {
				__LICENCE_ENDS = 0l;
			}

			// CHECK VERSION
			if (!__LICENCE_VERSION.equals(licence[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
			}
// CHECK MODULE
			if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// PRINT LICENCE
			checkLicence();
			LicenceHelper.printLicence(licence);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public Divide() {
	}

	public Divide(IReadAccessor source) {
		super(source);
	}

	public Divide(List<IReadAccessor> source) {
		super(source);
	}

	/**
	 * Each constructor forwards to MArithmeticAccessor. The Rounder variants supply the decimals
	 * that compileValue requires.
	 */
	public Divide(IReadAccessor... source) {
		super(source);
	}

	public Divide(Rounder decimals) {
		super(decimals);
	}

	public Divide(Rounder decimals, IReadAccessor source) {
		super(decimals, source);
	}

	public Divide(Rounder decimals, List<IReadAccessor> source) {
		super(decimals, source);
	}

	public Divide(Rounder decimals, IReadAccessor... source) {
		super(decimals, source);
	}

	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expected) throws MRuleValidationException {
		super.compileValue(ctxt, expected);

		// lastDivision calls getDecimals() without a null check, so a missing Rounder is rejected
		// here at compile time and does not surface at execution.
		if (getDecimals() == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_DECIMALS_MANDATORY, getImplementationId()), this);
		}
	}

	@Override
	public BigDecimal evaluate(final IExecutionContext ctxt, final InternalIterator values) throws MAccessorException {
		BigDecimal ret = null;
		BigDecimal val;
		// hasNext is read ahead so that each value is known to be last or not before it is used.
		// Only the final value goes through lastDivision.
		boolean hasNext = values.hasNext();

		while (hasNext) {
			val = values.next();
			hasNext = values.hasNext();

			// Null values and values the iterator marks invalid are skipped. They neither start
			// nor change the running quotient.
			if (val != null && values.isValidValue()) {
				if (hasNext) {
					// Intermediate divisions use a bounded scale (100 above the
					// max decimals) so non-terminating expansions don't throw
					ret = ret == null ? val : ret.divide(val, getMaxDecimals() + 100, RoundingMode.HALF_EVEN);
				} else {
					// Example with decimals 2 and values 10, 4, 2: ret becomes 10, then 10/4 = 2.5
					// at the wide scale, and the last step gives 2.5/2 = 1.25 at scale 2 before
					// stripping. A single value is returned as is, after stripping. No values
					// returns null. A zero divisor makes BigDecimal.divide throw
					// ArithmeticException.
					ret = lastDivision(ret, val);
				}
			}
		}
		return ret;
	}

	protected BigDecimal lastDivision(BigDecimal ret, BigDecimal val) {
		// The scale is the Rounder's decimals, or maxDecimals+100 when it has none. The mode is
		// the Rounder's, or HALF_EVEN when it has none.
		ret = ret == null ? val
				: ret.divide(val, getDecimals().getDecimals() == null ? getMaxDecimals() + 100 : getDecimals().getDecimals(), getDecimals().getMode() == null ? RoundingMode.HALF_EVEN : getDecimals().getMode());
		
		// ret is null here only if val was null.
		if (ret != null) {
			ret = getDecimals().strip(ret);
		}
		
		return ret;
	}

	@Override
	protected boolean shouldFormatResult() {
		// IMPORTANT => THIS MUST ALWAYS BE FALSE TO AVOID ROUNDINGS!!!
		return false;
	}

	@Override
	public String getImplementationId() {
		return DIVIDE_ID;
	}
	
	private static void checkLicence() {
		// Checked only at class load, from the static block.
		if (__LICENCE_ENDS > 0l && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
