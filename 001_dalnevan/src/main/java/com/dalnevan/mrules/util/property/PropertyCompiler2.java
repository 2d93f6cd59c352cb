/*
 * Compiles property expressions into IProperty2 objects by supplying an inner factory that builds
 * IProperty2 variants of each property kind. The factory is an inner class, so what it builds can
 * use the enclosing compiler's compilation context. Global variables, static field properties and
 * static method properties receive that context, and secureCompile(String) takes its security
 * manager from it. The compile methods cast what the parent returns, so they depend on the factory
 * producing IProperty2 objects. Loading the class runs a licence check, and if that check fails
 * the class cannot be initialised.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.security.MRulesUtilsSecurityManager;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public class PropertyCompiler2 extends PropertyCompiler
{
	/**
	 * Read each time a global-variable or static property is built, and on each
	 * secureCompile(String). The constructor stores whatever is passed, including null.
	 */
	final ICompilationContext ctxt;

	//First initialisation to make sure, that all variables are declared or dereferenced
	private static final String     __MODULE_NAME     = "BRE";
	private static final String     __LICENCE_VERSION = "2";
	private static       long       __LICENCE_ENDS    = 0;

	static {
		// Once at class load, LC2 decrypted with the embedded RSA key must equal the SHA-256
		// digest of LC1. LC1, split on '|', must then have "2" in field 1 and contain BRE in field
		// 2, and a non-blank field 4 is read as the expiry time.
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
			// Any failure other than a licence failure is reported as an invalid licence, with the
			// original exception attached.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public PropertyCompiler2(final ICompilationContext ctxt)
	{
		this.ctxt = ctxt;
	}

	protected IPropertyFactory createPropertyFactory()
	{
		// Each call creates a factory bound to this compiler instance. The factory reads ctxt only
		// when it creates a property, not when it is constructed.
		return new PropertyFactory2();
	}

	@Override
	public IProperty2 compile(final String property) throws UtilsException
	{
		// The cast throws ClassCastException if the parent returns a property that does not
		// implement IProperty2.
		return (IProperty2) super.compile(property);
	}

	@Override
	public IProperty2 compile(final String property, boolean useCommonBeanUtilsSyntax) throws UtilsException
	{
		return (IProperty2) super.compile(property, useCommonBeanUtilsSyntax);
	}

	@Override
	public IProperty2 secureCompile(final String property) throws UtilsException
	{
		// The security manager is looked up by class from the context on every call, so a null
		// ctxt fails here with NullPointerException.
		return (IProperty2) super.secureCompile(property, ctxt.getSecurityManager(MRulesUtilsSecurityManager.class));
	}

	@Override
	public IProperty2 secureCompile(final String property, MRulesUtilsSecurityManager securityManager) throws UtilsException
	{
		// With an explicit security manager, ctxt is not consulted at all.
		return (IProperty2) super.secureCompile(property, securityManager);
	}

	//------------------------------------------------------------------------------
	protected class PropertyFactory2 extends DefaultPropertyFactory
	{
		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getSimplePropertyInstance(final String property) throws UtilsException
		{
			// The prefix chooses the kind of property. For example, "#total" becomes a global
			// variable built with the context, "$i" a local variable and "name" a plain
			// SimpleProperty2. A null name throws NullPointerException.
			if (property.startsWith("#")) {
				return new GlobalVarProperty(ctxt, property);
			}
			else if (property.startsWith("$")) {
				return new LocalVarProperty(property);
			}
			else {
				return new SimpleProperty2(property);
			}
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getMappedPropertyInstance(String property, IProperty key) throws UtilsException
		{
			// If the inherited string variant returns anything other than a MappedProperty2, this
			// cast throws ClassCastException.
			return (MappedProperty2) super.getMappedPropertyInstance(property, key);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getMappedPropertyInstance(IProperty property, IProperty key) throws UtilsException
		{
			// The key stays a property of its own, so it is evaluated separately from the map it
			// looks up.
			return new MappedProperty2(property, key);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getIndexedPropertyInstance(String property, IProperty index) throws UtilsException
		{
			// Same as the mapped case: the cast fails unless the inherited method returns an
			// IndexedProperty2.
			return (IndexedProperty2) super.getIndexedPropertyInstance(property, index);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getIndexedPropertyInstance(IProperty property, IProperty index) throws UtilsException
		{
			return new IndexedProperty2(property, index);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getStrictFieldPropertyInstance(String property) throws UtilsException
		{
			return new StrictFieldProperty2(property);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getStaticFieldPropertyInstance(String declaringClass, String property) throws UtilsException
		{
			// Static field and static method properties receive ctxt, while the strict variants do
			// not.
			return new StaticFieldProperty2(ctxt, declaringClass, property);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getStrictMethodPropertyInstance(String property, IProperty... arguments) throws UtilsException
		{
			return new StrictMethodProperty2(property, arguments);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getStaticMethodPropertyInstance(String declaringClass, String property, IProperty... arguments) throws UtilsException
		{
			return new StaticMethodProperty2(ctxt, declaringClass, property, arguments);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getNestedPropertyInstance(List<? extends IProperty> properties) throws UtilsException
		{
			// The list of parts is passed as given; this method neither checks nor copies it.
			return new NestedProperty2(properties);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getStringPropertyInstance(String value) throws UtilsException
		{
			return new StringProperty2(value);
		}

		//------------------------------------------------------------------------------
		@Override
		public IProperty2 getIntegerPropertyInstance(Integer value) throws UtilsException
		{
			return new IntegerProperty2(value);
		}
		
		@Override
		public <C> IProperty2 getConstantPropertyInstance(C value, Class<C> clazz) throws UtilsException
		{
			// The constant keeps both its value and the class given for it, so its type is known
			// without inspecting the value.
			return new ConstantProperty2<C>(value, clazz);
		}
	}

	private static final void checkLicence() {
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			// An expiry of 0 or less means no end date. The check runs only once, when the class
			// loads.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
