/*
 * Returns the absolute value of one numeric source in a rule. compileValue or compileCollection
 * must run first: each checks that a source is set, compiles that source to read a Number type and
 * records the expected result type. At run time, specificHandleValue maps each value read from the
 * source to its magnitude. Loading the class runs a licence check, and the class cannot be
 * initialised unless it passes.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.AbstractReadSourceAccessor;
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
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * ABS is an {@link IReadAccessor} that returns the result of <code>source</code>.abs()
 */
public class Abs extends AbstractReadSourceAccessor {
	private static final long serialVersionUID = 5108768719129317709L;

	public static final String ABS_ID = "ABS";

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Licence end time in epoch milliseconds. A value of 0 means no expiry, because checkLicence
	 * only acts on positive values.
	 */
	private static long __LICENCE_ENDS = 0l;
	//$CSOFF$
	static {
		try {
			// Decrypting LC2 with the embedded public key must give the SHA-256 digest of LC1, so
			// LC1 cannot be edited unless LC2 is replaced to match.
			Cipher cipher;
			(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			
			// CHECK LICENCE VALIDITY
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// Fields are separated by pipes: index 1 is the version, 2 the module list and 4 the
			// end time. A licence with fewer than five fields throws
			// ArrayIndexOutOfBoundsException, which is wrapped below as an invalid licence.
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
			// Rethrown as is, so that the expired, version and module messages are not replaced by
			// the generic invalid one.
			throw le;
		} catch (Exception e) {
			// Crypto, parsing and index failures all become an invalid licence. Being thrown from
			// a static initialiser, this makes class initialisation fail.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public Abs() {
	}

	public Abs(IReadAccessor source) {
		super(source);
	}

	
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expected) throws MRuleValidationException {
		check();
		// The source is compiled with the caller's type only when it is a Number subtype.
		// Otherwise it falls back to Number; for example, an expected Integer is kept, while
		// String or null becomes Number.
		source.compileRead(ctxt, expected != null && Number.class.isAssignableFrom(expected) ? expected : Number.class);
		internalExpectedType = expected == null ? Number.class : expected;
		internalExpectedGenericType = null;
	}

	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expected, Class<G> genType) throws MRuleValidationException {
		check();
		internalExpectedType = expected;
		// The element type defaults to Number when none is given, while the collection type is
		// kept exactly as passed.
		internalExpectedGenericType = genType == null ? Number.class : genType;
		source.compileRead(ctxt, genType != null && Number.class.isAssignableFrom(genType) ? genType : Number.class);
	}

	/**
	 * Both compile methods call this before touching source, so a missing source fails with a
	 * validation error.
	 */
	private void check() throws MRuleValidationException {
		if (source == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		}
	}

	@Override
	protected boolean parseCollections() {
		return true;
	}

	//$CSOFF$
	@Override
	public Object specificHandleValue(IExecutionContext ctxt, Object value) throws MAccessorException {
		
		if (value == null) {
			return null;
		}
		
		try {
			Number n = (Number)value;
			
			// Positive numbers are returned unchanged and keep their original type. Zero and
			// negatives are converted to BigDecimal first, so Integer -3 gives BigDecimal 3 and 0
			// gives BigDecimal 0.
			if( n.doubleValue() > 0 ) {
				return value;
			}
			
			return ConvertUtils.getDefaultInstance().cast(BigDecimal.class, n).abs();
		} catch (UtilsException e) { // convert exception)
			throw new MAccessorException(e, this);
		}
	}

	@Override
	public String getImplementationId() {
		return ABS_ID;
	}
	
	private static void checkLicence() {
		// Called only from the static block, so expiry is checked once, when the class loads, and
		// not on each evaluation.
		if (__LICENCE_ENDS > 0l && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
