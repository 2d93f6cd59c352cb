/*
 * Defines a condition that wraps a read accessor under the ACCWRAPPER id, and checks a licence
 * before the class can be used. The static block decrypts a stored licence with an embedded RSA
 * public key and requires it to start with the expected prefix. It then reads an optional expiry
 * after the last ### and checks for version 1.x and edition FULL. Any failure surfaces as a
 * LicenceException, so class initialisation fails.
 */
package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Condition wrapping an Accessor to use condition on it.
 */
public final class MAccessorWrapperCondition extends AbstractAccessorWrapperCondition
{
	public static final String ACCWRAPPER_ID = "ACCWRAPPER";

	private static final long serialVersionUID = 1L;

	/**
	 * Epoch milliseconds; it stays 0 when the licence has no ### suffix, and 0 skips the expiry
	 * check.
	 */
	private static long expiryTime = 0;

	static
	{
		try
		{
			int idx;
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray()))));
			String s;
			// Decrypt the licence using the public key
			if (!(s = new String(cipher.doFinal(LicenceHelper.LC2))).startsWith(LicenceHelper.LC1))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			if ((idx = s.lastIndexOf("###")) >= 0)
			{
				expiryTime = Long.parseLong(s.substring(idx + 3));
			}

			// The version is the text between the first and last pipe characters, so a prefix like
			// A|1.x|FULL passes this check and the edition check.
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf(0x7c) + 1,
					LicenceHelper.LC1.lastIndexOf(0x7c))))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}

			if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf(0x7c) + 1)))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
			}

			if (expiryTime > 0 && System.currentTimeMillis() > expiryTime)
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}

			LicenceHelper.printLicence(s);
		}
		catch (LicenceException e)
		{
			// Rethrown as is, so the specific message is not replaced by the generic
			// invalid-licence one below.
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	public MAccessorWrapperCondition()
	{
		super();
	}

	public MAccessorWrapperCondition(IReadAccessor accessor)
	{
		super(accessor);
	}

	@Override
	public final String getImplementationId()
	{
		return ACCWRAPPER_ID;
	}
}
