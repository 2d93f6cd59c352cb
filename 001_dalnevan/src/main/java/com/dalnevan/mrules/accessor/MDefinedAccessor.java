/*
 * Answers whether a named local variable currently exists in the execution context, yielding a
 * Boolean. Compiling through internalCompileValue rejects any property that is not a local
 * variable, and this is what lets internalGet cast the compiled property to LocalVarProperty. The
 * static initializer checks the licence data in LicenceHelper once, when the class loads, and if
 * that check fails the class cannot be used.
 */
package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.property.IProperty2;
import com.dalnevan.mrules.util.property.LocalVarProperty;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MDefinedAccessor extends AbstractPropertyCheckAccessor {

	private static final long serialVersionUID = 4717966051545660585L;

	/** Accessor id */
	public static final String DEFINED_ID = "DEFINED";

	// Licence
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;
	/**
	 * Runs once at class load. A LicenceException escaping here surfaces as an
	 * ExceptionInInitializerError, so no instance can then be created.
	 */
	static 
	{
		try
		{
	        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
	    
	        c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
	        // Decrypts LC2 with the embedded RSA public key. The result must equal the SHA-256
	        // digest of LC1's UTF-8 bytes.
	        byte[] lcDec = c.doFinal(LicenceHelper.LC2);
	        
	        // -- Doit avoir attribute dans LC1.key1 digest avec SHA-256
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");
	        byte[] dig = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(lcDec, dig))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			
			// LC1 is pipe-separated: field 1 is the version, field 2 the module list, and field 4
			// an optional end time in epoch milliseconds. A value with fewer than five fields
			// throws ArrayIndexOutOfBoundsException, which the generic catch reports as an invalid
			// licence.
			String[] lic = LicenceHelper.LC1.split("\\|");
			
			// Date de fin OK
			if (!lic[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(lic[4]);
			
			// Bonne version licence
			if (!__LICENCE_VERSION.equals(lic[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));

			// Module dans la licence
			if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			
			// Verify licence
			checkLicence();
			// Print licence
			LicenceHelper.printLicence(lic);
		}
		catch (LicenceException le){
			// Rethrown unchanged so the specific version, module or expiry message is not replaced
			// by the generic invalid-licence one.
			throw le;
		}
		catch (Exception e){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * Default constructor for Beanification needs
	 */
	public MDefinedAccessor() {
	}

	/**
	 * Constructor
	 * 
	 * @param property
	 *          property
	 */
	public MDefinedAccessor(String property) 
	{
		super(property);
	}

	@Override
	protected void internalCompileValue(ICompilationContext ctxt, IProperty2 compiledProperty) 
			throws MRuleValidationException, UtilsException 
	{
		// Required because internalGet casts the compiled property to LocalVarProperty, and any
		// other kind of property would fail there with a ClassCastException.
		if (!compiledProperty.isLocalVar()) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_LOCAL_VARIABLE_REQUIRED), this);
		}
	}

	@Override
	protected Boolean internalGet(IExecutionContext ctxt, IProperty2 compiledProperty) throws MAccessorException,
	UtilsException {
		return ctxt.getVariables().containsKey(((LocalVarProperty) compiledProperty).getProperty());
	}

	/**
	 * Returns the implementation id ("DEFINED")
	 */
	@Override
	public String getImplementationId() {
		return DEFINED_ID;
	}

	@Override
	public MDefinedAccessor clone()
	{
		return (MDefinedAccessor) super.clone();
	}

	@Override
	public boolean isCacheUsed() {
		// The answer depends on the variables map at the moment of the read, so a cached result
		// could be stale once the variables change.
		return false;
	}

	private static void checkLicence()
	{
		// An end time of 0, which is kept when field 4 is blank, means no expiry. With an end of
		// 1000 and a current time of 1001, the licence counts as expired.
		if ((__LICENCE_ENDS > 0L) && 
    			(System.currentTimeMillis() > __LICENCE_ENDS))
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}}
