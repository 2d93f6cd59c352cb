/*
 * Read-only rule property whose value comes from a global-variable accessor. The constructor
 * resolves the addon by name and compiles it for reading. Later, get, getType and
 * getGenericCollectionType read through it using the execution context taken from an
 * ExtPropertySource. Writes always fail. Compilation hooks pass optimization and parent
 * registration on to the accessor. Class loading runs the shared RSA/SHA-256 licence check.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.AbstractProperty;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.PropertyException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class GlobalVarProperty extends AbstractProperty implements IProperty2 {

	private static final long serialVersionUID = 1L;

	/**
	 * Compiled accessor for the global. It is set once in the constructor and is the only state
	 * used by equals and hashCode.
	 */
	private IReadAccessor globalVar;

	// LICENCE
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	/**
	 * Accessor errors during validation are rethrown as PropertyException, keeping the original
	 * message and cause.
	 */
	public GlobalVarProperty(ICompilationContext ctxt, String pVariableFullPath)
			throws UtilsException {
		try {
			// Only the text before the first dot selects the addon. For example, 'myglobal.total'
			// gives 'myglobal', which is looked up as 'MYGLOBAL'. A path with no dot is used
			// whole.
			int pos = pVariableFullPath.indexOf('.');
			String addonName = pos >= 0 ? pVariableFullPath.substring(0, pos) : pVariableFullPath;
			globalVar = (IReadAccessor) MBeanUtils.newInstance(MAddonsFinder.getAddon(addonName
					.toUpperCase()));
			// The accessor must be compiled for reading before get or getType can be called on it.
			globalVar.compileRead(ctxt);
		} catch (MRuleValidationException ex) {
			throw new PropertyException(ex.getInfoBlock().getMessageInfo(), ex);
		}
	}

	@Override
	public Object get(IPropertySource source, boolean pInstantiateAll) throws UtilsException {
		try {
			// The source must be an ExtPropertySource, or the cast throws a ClassCastException,
			// because the accessor needs the execution context it carries.
			return globalVar.get(((ExtPropertySource) source).getCtxt());
		} catch (MAccessorException e) {
			throw new PropertyException(e.getInfoBlock().getMessageInfo(), e);
		}

	}

	public Object set(IPropertySource target, Object pValue, boolean pInstantiateNested)
			throws UtilsException {
		// Every write fails with a read-only error, which matches isWriteable returning false.
		throw new PropertyException(new MessageInfo(MRulesMessages.MRE_READ_ONLY_ACCESSOR));
	}

	@Override
	public boolean isReadable(IPropertySource source) throws UtilsException {
		return true;
	}

	@Override
	public boolean isWriteable(IPropertySource target) throws UtilsException {
		return false;
	}

	@Override
	public Class<?> getType(IPropertySource source) throws UtilsException {
		try {
			return globalVar.getType(((ExtPropertySource) source).getCtxt());
		} catch (MAccessorException e) {
			throw new PropertyException(e.getInfoBlock().getMessageInfo(), e);
		}

	}

	@Override
	public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
		try {
			return globalVar.getGenericCollectionType(((ExtPropertySource) source).getCtxt());
		} catch (MAccessorException e) {
			throw new PropertyException(e.getInfoBlock().getMessageInfo(), e);
		}
	}

	/**
	 * No map key, map value or generic type information is exposed for globals, so these return
	 * null.
	 */
	public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
		return null;
	}

	public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
		return null;
	}

	@Override
	public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
		return null;
	}

	@Override
	public boolean isVar() {
		return true;
	}

	@Override
	public boolean isLocalVar() {
		// Une global n'est pas une variable locale
		return false;
	}

	@Override
	public boolean isGlobalVar() {
		// Une global est une variable globale
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Requires the exact same class, so a subclass instance is never equal to this one.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		GlobalVarProperty other = (GlobalVarProperty) obj;
		return MBeanUtils.eq(globalVar, other.globalVar);
	}

	@Override
	public int hashCode() {
		// Hashed on the same field that equals compares, which keeps the two consistent.
		return MBeanUtils.computeHashCode(globalVar);
	}

	@Override
	public void optimize(ICompilationContext ctxt, IPropertySource source)
			throws MRuleValidationException {
		// Optimization is delegated fully to the accessor, and the source is not used.
		globalVar.optimize(ctxt);
	}

	@Override
	public void parentWasRegistered(ICompilationContext ctxt, IAddon parent)
			throws MRuleValidationException {
		// Registers the accessor and its nested addons under the parent, so the parent knows every
		// accessor this property uses.
		ctxt.registerAddonRecursively(parent, globalVar);
	}

	// LICENCE
	static {
		// If LC2 does not decrypt under the embedded key, or an algorithm is missing, the general
		// catch below reports the licence as invalid.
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
				// The end time is parsed without trimming, so any non-digit characters raise a
				// NumberFormatException, which is caught as invalid.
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
		// Compares the current epoch milliseconds with the parsed end. A value of 0 or less
		// disables expiry.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
