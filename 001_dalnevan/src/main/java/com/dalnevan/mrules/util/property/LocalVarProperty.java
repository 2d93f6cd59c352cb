/*
 * Reads, writes and types a local variable by name through the variables store of the context held
 * by an ExtPropertySource. It always reports itself as a readable and writeable local variable.
 * optimize and parentWasRegistered do nothing. Every method that takes a source casts it to
 * ExtPropertySource, so any other source type fails with ClassCastException. Loading the class
 * runs the licence check, and if that check fails the class cannot be initialised.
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
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IPropertySource;
import com.dalnevan.util.property.SimpleProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 *
 * Class property, providing access to a local variable.
 * A local variable must begin by a $ to be called.
 *
 */
public class LocalVarProperty extends SimpleProperty implements IProperty2
{
	private static final long serialVersionUID = 1L;

	//First initialisation to make sure, that all variables are declared or dereferenced
	private static final String     __MODULE_NAME     = "BRE";
	private static final String     __LICENCE_VERSION = "2";
	private static       long       __LICENCE_ENDS    = 0;

	static {
		// Runs once at class load. The RSA-decrypted LC2 must match the SHA-256 digest of LC1's
		// UTF-8 bytes. LC1, split on '|', must have version "2" in field 1 and contain BRE
		// anywhere in field 2. A non-blank field 4 sets the expiry in milliseconds.
		try {
			final String[] licenceFields;

			final Cipher licenceReader = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			licenceReader.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQPELoBFsjqJXDZVBFYMMqVdJWIXAMOMegvTllNvd1iwqSCj4K2FnPpUdbmCUH+5OT9kn96gvpGWFR4c5dO9Jyj3KJdcaL0iccwSihxp6iCU/FhCoYFCFpFUSD==".toCharArray()))));

			// Check Signature
			if (!Arrays.equals(licenceReader.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Check Licence
			if (!(licenceFields = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
				//Licence finish
				__LICENCE_ENDS = Long.parseLong(licenceFields[4]);
			}
			if (!__LICENCE_VERSION.equals(licenceFields[1])) {
				//Licence version are not same
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceFields[1]));
			}
			if (!licenceFields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				//Unauthorized module attempt to use licenced code
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licenceFields);
		}
		catch (LicenceException e) {
			throw e;
		}
		catch (Exception e) {
			// Other exceptions, such as a short field array or a non-numeric expiry, are wrapped
			// as an invalid licence with the cause kept.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * 
	 * @param property property name
	 */
	public LocalVarProperty(final String property)
	{
		// No check for a leading "$" is made here. PropertyCompiler2 sends names with that prefix
		// to this class.
		super(property);
	}

	@Override
	public boolean isVar() {
		return true;
	}

	@Override
	public boolean isLocalVar() {
		return true;
	}

	@Override
	public boolean isGlobalVar() {
		return false;
	}

	@Override
	public void optimize(final ICompilationContext ctxt, final IPropertySource source) throws MRuleValidationException {
	}

	@Override
	public void parentWasRegistered(final ICompilationContext ctxt, final IAddon parent) {
	}

	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		return true;
	}

	@Override
	public boolean isWriteable(final IPropertySource target) throws UtilsException {
		return true;
	}

	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		// The type comes from the variables store, keyed by getProperty(), and not from any class
		// definition.
		return ((ExtPropertySource) source).getCtxt().getVariables().getType(getProperty());
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) {
		return ((ExtPropertySource) source).getCtxt().getVariables().getGenericType(getProperty());
	}

	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		// Wraps the same value that getGenericCollectionType returns in a one-element array.
		return new Class<?>[] {((ExtPropertySource) source).getCtxt().getVariables().getGenericType(getProperty())};
	}

	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		// Local variables track no map key or value type, so both methods return null.
		return null;
	}

	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		return null;
	}

	@Override
	public Object get(final IPropertySource source, final boolean instantiateAll) throws UtilsException {
		// Reading uses the inherited map lookup, with the context's variables store as the map.
		return handleGetFromMap(source, instantiateAll, ((ExtPropertySource) source).getCtxt().getVariables());
	}

	public Object set(final IPropertySource target, final Object obj, final boolean instanciateNested) throws UtilsException {
		// The instanciateNested argument is not used; true is always passed to
		// handleSetInTypedMap.
		return handleSetInTypedMap(((ExtPropertySource) target).getCtxt().getVariables(), obj, true);
	}

	private static final void checkLicence() {
		// An expiry of 0 or less never expires. Otherwise loading fails once the current time
		// passes the stored milliseconds.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
