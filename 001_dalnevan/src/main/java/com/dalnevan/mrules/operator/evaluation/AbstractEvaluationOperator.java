/*
 * Base for evaluation operators, giving them a fixed compile sequence, null type expectations and
 * equality based on the concrete class. compile wraps the subclass hook compileOperator between
 * MAddonsUtils enter and exit calls. Loading the class first runs a licence check. LC2 is
 * decrypted with an embedded RSA public key and must equal the SHA-256 digest of LC1. The
 * '|'-separated fields of LC1 then give the version, the licensed modules and an optional expiry.
 * Any failure throws LicenceException, so the class does not load.
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class AbstractEvaluationOperator extends AbstractAddon
		implements IEvaluationOperator {
	private static final long serialVersionUID = 2547564241381699924L;
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry time in epoch milliseconds; 0 means no expiry.
	 */
	private static long __LICENCE_ENDS = 0L;

	static {
		try {
			// instancie le déchiffreur
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, pub);
			// init empreinte des license
			final byte[] check = MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

			// check licence signature
			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), check)) {
				// Uses field 1 for the version, field 2 for the module list and field 4 for the
				// expiry. A text with fewer than five fields throws out of bounds, which the catch
				// below reports as an invalid licence.
				final String[] val = LicenceHelper.LC1.split("\\|");
				if (!val[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(val[4]);
				}
				if (!__LICENCE_VERSION.equals(val[1])) {
					throw new LicenceException(new MessageInfo(
							Messages.MRE_LICENCE_VERSION, val[1]));
				} else if (!val[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(
							Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(val);

			} else {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_INVALID));
			}
		} catch (LicenceException e) {
			// Licence errors pass through unchanged; any other failure, such as a missing
			// algorithm or bad padding, becomes the generic invalid-licence error.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}
	}


	@Override
	public final void compile(ICompilationContext ctxt,
			IEvaluationCondition condition) throws MRuleValidationException {
		// Subclasses override compileOperator rather than compile, which is final, so the enter
		// and exit calls stay around every operator's compilation.
		MAddonsUtils.enterCompile(ctxt, this, null);
		compileOperator(ctxt, condition);
		MAddonsUtils.exitCompile(ctxt, this, null);
	}

	protected void compileOperator(ICompilationContext ctxt,
			IEvaluationCondition condition) throws MRuleValidationException {
	}

	@Override
	public Class<?> getSourceExpectedType() {
		return null;
	}

	@Override
	public Class<?> getReferenceExpectedType(Class<?> sourceProviderType,
			Class<?> sourceExpectedType) {
		return null;
	}

	@Override
	public Class<?> getReferencePreferredType(Class<?> sourceProviderType,
			Class<?> sourceExpectedType) {
		return null;
	}

	@Override
	public void toString(OuterWithLevel os) throws IOException {
		os.write(getImplementationId());
	}

	@Override
	public int hashCode() {
		return getImplementationId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		// Any two instances of the same concrete class are equal. This matches hashCode, which
		// depends only on the implementation id; subclasses with their own state override both.
		return true;
	}

	@Override
	public AbstractEvaluationOperator clone() {
		return (AbstractEvaluationOperator) super.clone();
	}

	/**
	 * Lève une exception si la licence a expiré.
	 */
	private static void checkLicence() {
		// The licence has expired when an expiry is set and the current time is past it. For
		// example, an expiry of 1000 fails at any clock reading above 1000, and 0 never fails.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
