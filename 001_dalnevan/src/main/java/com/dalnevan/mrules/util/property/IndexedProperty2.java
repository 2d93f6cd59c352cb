/*
 * Indexed property for the rule engine in which the index itself may be a variable. When it is,
 * the index is looked up in the execution context's variables instead of the usual source.
 * Variable flags come from the indexed property, not the index. Optimization and parent
 * registration go to both the property and the index, in that order. Class loading runs the shared
 * licence check.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.IndexedProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Both the wrapped property and the index must implement IProperty2. Otherwise every override
 * below fails with a ClassCastException.
 */
public class IndexedProperty2 extends IndexedProperty implements IProperty2 {

	/**
	 * Extension permettant d'indexer par une variable
	 */

	private static final long serialVersionUID = 1L;

	// LICENCE
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	public IndexedProperty2(IProperty pProperty, IProperty pIndex) {
		super(pProperty, pIndex);
	}

	@Override
	protected void setIndexSource(IPropertySource source) {
		// When the index is a variable, the current source moves to the variables of the context
		// held by the ExtPropertySource. For example, in items[i], i is read from the variables,
		// not from the object that holds items.
		if (((IProperty2) getIndex()).isVar()) {
			// On va rechercher l'index dans les variables
			source.setCurSource(((ExtPropertySource) source).getCtxt().getVariables());
		} else {
			super.setIndexSource(source);
		}
	}

	/**
	 * An indexed access to a variable, such as a global array, still counts as that variable.
	 * Whether the index is a variable has no effect on these flags.
	 */
	@Override
	public boolean isVar() {
		// Dans le cas d'un tableau - ou d'une propriété indexée, on se base sur
		// la propriété sous-jacent
		return ((IProperty2) getProperty()).isVar();
	}

	@Override
	public boolean isLocalVar() {
		// Dans le cas d'un tableau - ou d'une propriété indexée, on se base sur
		// la propriété sous-jacent
		return ((IProperty2) getProperty()).isLocalVar();
	}

	@Override
	public boolean isGlobalVar() {
		// Dans le cas d'un tableau - ou d'une propriété indexée, on se base sur
		// la propriété sous-jacent
		return ((IProperty2) getProperty()).isGlobalVar();
	}

	/**
	 * The property is optimized before the index, and an exception from the first step stops the
	 * second.
	 */
	@Override
	public void optimize(ICompilationContext ctxt, IPropertySource source)
			throws MRuleValidationException {

		((IProperty2) getProperty()).optimize(ctxt, source);
		((IProperty2) getIndex()).optimize(ctxt, source);
	}

	/**
	 * Both sides register their accessors, so the parent sees the accessors used by the property
	 * expression and by the index expression.
	 */
	@Override
	public void parentWasRegistered(ICompilationContext ctxt, IAddon parent)
			throws MRuleValidationException {
		((IProperty2) getProperty()).parentWasRegistered(ctxt, parent);
		((IProperty2) getIndex()).parentWasRegistered(ctxt, parent);
	}

	// LICENCE
	static {
		// The LicenceException catch comes first so that specific licence messages are kept. Only
		// other exceptions are turned into the generic invalid-licence error.
		try {
			// decrypt
			Cipher vCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			byte[] vPublicKeyBytes = Base64
					.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray());
			PublicKey vPublicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(vPublicKeyBytes));
			vCipher.init(Cipher.DECRYPT_MODE, vPublicKey);
			byte[] vDecrypted = vCipher.doFinal(LicenceHelper.LC2);

			// hash SHA-256
			byte[] vHashed = MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));;

			// compare
			if (Arrays.equals(vDecrypted, vHashed)) {
				String[] vLicInfos = LicenceHelper.LC1.split("\\|");
				if (!vLicInfos[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(vLicInfos[4]);
				}
				if (!__LICENCE_VERSION.equals(vLicInfos[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,
							vLicInfos[1]));
				}
				if (!vLicInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,
							__MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(vLicInfos);
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch (LicenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}

	// LICENCE
	private static void checkLicence() {
		// Runs after the version and module checks, so an expired licence is reported only when
		// the other fields are valid.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
