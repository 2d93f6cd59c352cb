package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.AbstractReadSourceAccessor;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * This accessor allows to round a value.
 */
@PersistantProperties(properties = {
		@PersistantProperty(property = "decimals", defaultValue = "0")
})
public class Round extends AbstractReadSourceAccessor {

	/** Defined for serialization. */
	private static final long	serialVersionUID = 5108768719129317709L;

	/** The round id. */
	public static final String	ROUND_ID = "ROUND";

	/** The number of decimals to keep. */
	private Rounder				decimals;

    // Licence expiry instant in epoch milliseconds. A value of 0 or below means no expiry, and
    // checkLicence then skips the time test.
    private static long __LICENCE_ENDS = 0;

	static {
		// tests the validity of the licence.
		final String _MODULE_NAME = "BRE";
		final String _LICENCE_VERSION = "2";
		try {
			// test public key.
			Cipher _cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory _keyFactory = KeyFactory.getInstance("RSA");
			// LC2 is decrypted with the embedded RSA public key, and the result must equal the
			// SHA-256 digest of LC1's UTF-8 bytes. Any change to LC1 therefore fails the check.
			_cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			byte[] _key1 = _cipher.doFinal(LicenceHelper.LC2);
			byte[] _key2 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(_key1, _key2)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// test version.
			String[] _tab = LicenceHelper.LC1.split("\\|");
			// Field 4 of the pipe-split LC1 holds the expiry. If it is blank, no expiry is set. If
			// it is not numeric, the NumberFormatException is reported as an invalid licence
			// below.
			if (!_tab[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(_tab[4]);
			}
			// Field 1 must equal the version exactly. Field 2 passes when it contains the module
			// name anywhere, with or without surrounding semicolons.
			if (!_LICENCE_VERSION.equals(_tab[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _tab[1]));
			}
			if (!_tab[2].matches(".*\\;?" + _MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, _MODULE_NAME));
			}
			// Expiry is tested only after the signature, version and module checks have passed.
			checkLicence();
			LicenceHelper.printLicence(_tab);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Empty constructor for serialization.
	 */
	public Round() {
	}

	/**
	 * Constructor with source accessor.
	 * @param pSource The source.
	 */
	public Round(final IReadAccessor pSource) {
		super(pSource);
	}

	/**
	 * Constructor with decimals property.
	 * @param pDecimals The round numbers of decimals.
	 */
	public Round(final Rounder pDecimals) {
		decimals = pDecimals;
	}

	/**
	 * Constructor with size source accessor and decimals property.
	 * @param pDecimals The round numbers of decimals.
	 * @param pSource The source.
	 */
	public Round(final Rounder pDecimals, final IReadAccessor pSource) {
		super(pSource);
		decimals = pDecimals;
	}

	@Override
	public void compileValue(final ICompilationContext pContext, final Class<?> pType) throws MRuleValidationException {
		// Checks parameters.
		check();
		// Compiles the source.
		source.compileRead(pContext, BigDecimal.class);
		// The source is always compiled to deliver BigDecimal, whatever type is requested. A null
		// requested type defaults to BigDecimal.
		internalExpectedType = pType == null ? BigDecimal.class : pType;
		internalExpectedGenericType = null;
	}

	@Override
	public <G, C extends Collection<G>> void compileCollection(final ICompilationContext pContext, final Class<C> pType, final Class<G> pGenericType) throws MRuleValidationException {
		// Checks parameters.
		check();
		// Compiles the source.
		source.compileRead(pContext, BigDecimal.class);
		internalExpectedType = pType;
		// For collections, a null element type defaults to BigDecimal.
		internalExpectedGenericType = pGenericType == null ? BigDecimal.class : pGenericType;
	}

	/**
	 * Checks parameters.
	 * @throws MRuleValidationException Thrown if a parameter is invalid.
	 */
	private void check() throws MRuleValidationException {
		if (source == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		}
		// After a successful check, decimals is never null; the default Rounder(0) matches the
		// persisted default of 0.
		if (decimals == null) {// Not defined.
			decimals = new Rounder(0);
		}
	}

	@Override
	protected boolean parseCollections() {
		return true;
	}

	@Override
	public Object specificHandleValue(final IExecutionContext pContext, final Object pValue) throws MAccessorException {
		try {
			// Any value is first converted with the default ConvertUtils. A conversion failure is
			// wrapped with this accessor attached.
			return format(ConvertUtils.getDefaultInstance().cast(BigDecimal.class, pValue));
		} catch (UtilsException e) {
			throw new MAccessorException(e, this);
		}
	}

	/**
	 * Formats the the objet.
	 * @param pValue The value to format.
	 * @return The formatted value.
	 */
	protected final BigDecimal format(final BigDecimal pValue) {
		// Covers calls made before compilation: without a Rounder, the value is returned
		// unrounded.
		if (decimals == null) {
			return pValue;
		}
		return decimals.round(pValue);
	}

	@Override
	public String getImplementationId() {
		return ROUND_ID;
	}

	@Override
	public Round clone() {
		final Round ret = (Round) super.clone();
		// Clones the property.
		ret.decimals = decimals == null ? null : decimals.clone();
		return ret;
	}

	@Override
	public boolean equals(Object pObj) {
		if (pObj == this) {
			return true;
		} else if (super.equals(pObj)) {
			final Round _inst = (Round) pObj;
			return MBeanUtils.eq(decimals, _inst.decimals);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Includes decimals, keeping hashCode consistent with equals.
		return super.hashCode() + MBeanUtils.computeHashCode(decimals);
	}

	@Override
	public void toString(OuterWithLevel pOuter) throws IOException {
		pOuter.write(getImplementationId()).write('(');
		pOuter.write(source);
		pOuter.write(", ");
		pOuter.write(decimals);
		pOuter.write(')');
	}

	/**
	 * Gets the number of decimals.
	 * @return decimals. The number of decimals.
	 */
	public Rounder getDecimals() {
		return decimals;
	}

	/**
	 * Sets the number of decimals.
	 * @param pDecimals The number of decimals.
	 */
	public void setDecimals(final Rounder pDecimals) {
		decimals = pDecimals;
	}

    private static void checkLicence() {
        // Uses the wall clock and throws once the current time passes the expiry; 0 disables the
        // test.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
