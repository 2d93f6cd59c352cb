/*
 * Wraps a keyed (mapped) property so it can take part in rule compilation. When the class loads, a
 * static block checks a signed licence string. The instance methods pass variable queries,
 * optimization and parent registration on to the wrapped property and its key. Both the property
 * and the key must implement IProperty2, or the casts throw ClassCastException.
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
import com.dalnevan.util.property.MappedProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MappedProperty2 extends MappedProperty implements IProperty2
{
	private static final long serialVersionUID = 1L;

	static
	{
		try
		{
			final String __MODULE_NAME = "BRE";
			final String __LICENCE_VERSION = "2";
			long __LICENCE_ENDS = 0;
			
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    	cipher.init(Cipher.DECRYPT_MODE,  KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
	    	// LC2, decrypted with the RSA public key, must equal the SHA-256 digest of LC1's UTF-8
	    	// bytes; if it doesn't, the licence is rejected.
	    	if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
	    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
	    	
			// LC1 is split on pipes: field 1 is the version, field 2 the module list and field 4
			// an optional end time in epoch milliseconds. With fewer than five fields, the array
			// access throws, and the catch below reports that as an invalid licence.
			String parts[] = LicenceHelper.LC1.split("\\|");
			if(!parts[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(parts[4]);
			if(!__LICENCE_VERSION.equals(parts[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
			// Matches when BRE appears anywhere in the module field, e.g. "ABC;BRE".
			if(!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			
			// An empty end field leaves the end time at 0, which means the licence never expires.
			if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			
			LicenceHelper.printLicence(parts);
		}
		catch(LicenceException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	
	public MappedProperty2(IProperty property, IProperty key)
	{
		super(property, key);
	}

	@Override
	protected void setKeySource(IPropertySource source)
	{
		IProperty2 key = (IProperty2) getKey();
		
		// A variable key is read from the context's variables instead of the normal source; this
		// needs the source to be an ExtPropertySource.
		if(key.isVar())
			source.setCurSource(((ExtPropertySource)source).getCtxt().getVariables());
		else
			super.setKeySource(source);
	}
	
	@Override
	public boolean isVar()
	{
		// The variable checks report on the mapped property, not on its key.
		IProperty2 property = (IProperty2) getProperty();
		return property.isVar();
	}


	@Override
	public boolean isLocalVar()
	{
		IProperty2 property = (IProperty2) getProperty();
		return property.isLocalVar();
	}


	@Override
	public boolean isGlobalVar()
	{
		IProperty2 property = (IProperty2) getProperty();
		return property.isGlobalVar();
	}


	@Override
	public void optimize(ICompilationContext ctxt, IPropertySource source) throws MRuleValidationException
	{
		IProperty2 property = (IProperty2) getProperty();
		property.optimize(ctxt, source);
		IProperty2 key = (IProperty2) getKey();
		key.optimize(ctxt, source);
	}


	@Override
	public void parentWasRegistered(ICompilationContext ctxt, IAddon parent) throws MRuleValidationException
	{
		IProperty2 property = (IProperty2) getProperty();
		property.parentWasRegistered(ctxt, parent);
		
		IProperty2 key = (IProperty2) getKey();
		key.parentWasRegistered(ctxt, parent);
	}

}
