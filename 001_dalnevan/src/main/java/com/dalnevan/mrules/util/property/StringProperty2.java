/*
 * Defines a String-valued constant property whose class loading runs a licence check. The static
 * block verifies the RSA-signed licence data held by LicenceHelper, then splits it into
 * pipe-separated fields and checks the version, the module list and the expiry time. Any failure
 * throws LicenceException, so the class cannot be initialised without a valid licence.
 */
package com.dalnevan.mrules.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class StringProperty2 extends ConstantProperty2<String>
{
	private static final long serialVersionUID = 1L;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry time in epoch milliseconds; zero means the licence never expires.
	 */
	private static long __LICENCE_ENDS;

	static 
	{
		__LICENCE_ENDS = 0L;
		try
		{
			// The signature of the licence data must match its SHA-256 digest
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// Decrypting LC2 with the public key must give exactly the SHA-256 digest of LC1's
			// UTF-8 bytes.
			if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			// Field 1 holds the version, field 2 the module list and field 4 the expiry.
			String[] lic = LicenceHelper.LC1.split("\\|");
			if(!lic[4].trim().isEmpty()) 
			{
				__LICENCE_ENDS = Long.parseLong(lic[4]);
			}
			if(!__LICENCE_VERSION.equals(lic[1]))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
			}
			// A module list such as "X;BRE;Y" passes this check.
			if(!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(lic);
		}
		catch(LicenceException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}
	
	public StringProperty2(String value) {
		super(value, String.class);
	}
	
	private static void checkLicence()
	{
		// For example, with an expiry of 1000 and a current time of 1001, the licence has expired.
		if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) 
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
