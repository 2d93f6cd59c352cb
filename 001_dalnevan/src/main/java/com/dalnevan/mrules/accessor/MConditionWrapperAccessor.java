/*
 * Wraps a condition so that it can be used as an accessor value, and checks a licence once when
 * the class loads. An RSA public key decrypts LicenceHelper.LC2, and the result must start with
 * LicenceHelper.LC1. LC1 must name version 1.x and edition FULL, and any expiry must not have
 * passed. Any failure throws LicenceException from the static initializer, so class initialization
 * fails and the class cannot be used.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <p>
 * An accessor wrapping a condition, thus it can be used as a value.
 * </p>
 * 
 * 
 */
public final class MConditionWrapperAccessor extends AbstractConditionWrapperAccessor {

	/** Serial version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Expiry as epoch milliseconds; stays 0 when the decrypted text has no ### marker, which means
	 * no time limit.
	 */
	private static long licenceExpiry = 0;

	static {
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64
					.decode(("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1o"
							+ "m02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			final String decrypted = new String(cipher.doFinal(LicenceHelper.LC2));
			if (!decrypted.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// The text after the last ### is parsed as a long; a non-numeric tail throws
			// NumberFormatException, which is reported as an invalid licence below.
			final int idx = decrypted.lastIndexOf("###");
			if (idx >= 0) { // This is an expiration limited license
				licenceExpiry = Long.parseLong(decrypted.substring(idx + 3));
			}
			// LC1 is read as fields split by '|': the part between the first and last '|' must be
			// 1.x. For example, a|1.x|FULL passes. With no '|', the substring call throws and the
			// generic invalid-licence error results.
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1
					.lastIndexOf('|')))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
			}
			// Expired license?
			if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(decrypted);
		} catch (final LicenceException ce) {
			// Rethrown unchanged so that the specific licence message is not replaced by the
			// generic invalid one.
			throw ce;
		} catch (final Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Implementation identificator.
	 */
	public static final String CONDWRAPPER_ID = "CONDWRAPPER";

	/**
	 * No parameter constructor.
	 */
	public MConditionWrapperAccessor() {
		super();
	}

	/**
	 * Constructor with parameters.
	 * 
	 * @param condition
	 *            Condition to evaluate.
	 */
	public MConditionWrapperAccessor(ICondition condition) {
		super(condition);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConstantValue() {
		// Constancy comes from the wrapped condition's own answer.
		return getCondition().isConstantValue();
	}
	
	
	/** {@inheritDoc} */
	@Override
	public String getImplementationId() {
		return CONDWRAPPER_ID;
	}

}
