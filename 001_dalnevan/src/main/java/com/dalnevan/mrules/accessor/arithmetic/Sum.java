package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * This accessor allows to compute the sum between values.
 */
public class Sum extends MArithmeticAccessor {

	/** Defined for serialization. */
	private static final long	serialVersionUID = 6732730263347898588L;

	/** The sum id. */
	public static final String	SUM_ID = "SUM";

    /**
     * Licence expiry in epoch milliseconds; 0 or below means no expiry.
     */
    private static long __LICENCE_ENDS = 0;

	static {
		// tests the validity of the licence.
		final String _MODULE_NAME = "BRE";
		final String _LICENCE_VERSION = "2";
		try {
			// test public key.
			Cipher _cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory _keyFactory = KeyFactory.getInstance("RSA");
			// LC2 decrypted with this public key must equal the SHA-256 of LC1, or the class fails
			// to initialise.
			_cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			byte[] _key1 = _cipher.doFinal(LicenceHelper.LC2);
			byte[] _key2 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(_key1, _key2)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// test version.
			String[] _tab = LicenceHelper.LC1.split("\\|");
			// Field 4 holds the expiry, field 1 the version, and field 2 must contain the module
			// name.
			if (!_tab[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(_tab[4]);
			}
			if (!_LICENCE_VERSION.equals(_tab[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, _tab[1]));
			}
			if (!_tab[2].matches(".*\\;?" + _MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, _MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(_tab);
		} catch (LicenceException e) {
			// Other exceptions are wrapped as an invalid licence; LicenceException keeps its own
			// message.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Empty constructor for serialization.
	 */
	public Sum() {
	}

	/**
	 * Constructor with one source.
	 * @param pSource Accessor source to the collection of values.
	 */
	public Sum(final IReadAccessor pSource) {
		super(pSource);
	}

	/**
	 * Constructor with sources list.
	 * @param pSources Accessor sources that access tot he collection of values.
	 */
	public Sum(final List<IReadAccessor> pSources) {
		super(pSources);
	}

	/**
	 * Constructor with list of sources.
	 * @param pSources Accessor sources that access tot he collection of values.
	 */
	public Sum(final IReadAccessor... pSources) {
		super(pSources);
	}

	@Override
	public BigDecimal evaluate(final IExecutionContext pContext, final InternalIterator pIterator) throws MAccessorException {
		// Starts as null, not zero, so a sum with no usable value returns null.
		BigDecimal _ret = null;
		while (pIterator.hasNext()) {
			final BigDecimal _value = pIterator.next();
			// Null values and values the iterator marks invalid are skipped, and the first valid
			// value starts the total. For example, (2, null, 3) gives 5, while (null) gives null.
			if (_value != null && pIterator.isValidValue()) {
				_ret = _ret == null ? _value : _ret.add(_value);
			}
		}
		return _ret;
	}

	@Override
	public String getImplementationId() {
		return SUM_ID;
	}

    private static void checkLicence() {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
