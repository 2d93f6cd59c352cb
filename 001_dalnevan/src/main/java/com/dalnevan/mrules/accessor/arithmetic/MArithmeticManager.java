/*
 * Registers the arithmetic accessors and the math operator keywords with MAddonsFinder, but only
 * once class loading has passed a licence check. The static block decrypts LicenceHelper.LC2 with
 * an embedded RSA public key and requires the result to begin with LicenceHelper.LC1. It then
 * reads an optional expiry and checks the version and type fields of LC1. Any failure throws
 * LicenceException during class initialization, so the class cannot be instantiated and
 * registerAddons never runs.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.addon.IAddonsManager;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.operator.math.DIVIDED;
import com.dalnevan.mrules.operator.math.MINUS;
import com.dalnevan.mrules.operator.math.MODULO;
import com.dalnevan.mrules.operator.math.MULTIPLIED;
import com.dalnevan.mrules.operator.math.PLUS;
import com.dalnevan.mrules.operator.math.POWER;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Enregistrement en masse des opérations arithmétiques
 */
public class MArithmeticManager implements IAddonsManager {

	/** Date d'expiration de la licence (0 si aucune) */
	private static long licenceExpiry;

	static {
		try
		{
			// Decrypting with a public key recovers only data made with the matching private key;
			// a wrong key or bad padding makes doFinal throw, and the generic catch reports that
			// as MRE_LICENCE_INVALID.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory kfactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
			rsa.init(Cipher.DECRYPT_MODE, kfactory.generatePublic(pubKeySpec));
			String license = new String(rsa.doFinal(LicenceHelper.LC2));
			if (!license.startsWith(LicenceHelper.LC1)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			// The expiry is the text after the last "###", compared with
			// System.currentTimeMillis() and so read as epoch milliseconds; a non-numeric suffix
			// throws NumberFormatException, reported as invalid, and with no "###" the value stays
			// 0, meaning no expiry.
			int idx = license.lastIndexOf("###");
			if (idx >= 0)
			{
				licenceExpiry = Long.parseLong(license.substring(idx + 3));
			}
			// Version is the text between the first and last '|' of LC1, and type is the text
			// after the last; for "A|1.x|FULL" this gives "1.x" and "FULL", while fewer than two
			// '|' makes substring throw, which is reported as invalid.
			String version = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1, LicenceHelper.LC1.lastIndexOf('|'));
			if (!"1.x".equals(version)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			String type = LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|')+1);
			if (!"FULL".equals(type)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
			// Expiry is tested only after the version and type, so those errors take precedence
			// over an expired date.
			if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			LicenceHelper.printLicence(license);
		}
		catch (LicenceException e) { throw e; }
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.dalnevan.mrules.addon.IAddonsManager#registerAddons()
	 */
	@Override
	public void registerAddons() throws MConfigurationException, MRuleInternalException
	{
		// The function-style accessors are registered first, followed by the single-operation
		// accessor and the operator classes.
		MAddonsFinder.registerAddon(new Abs());
		MAddonsFinder.registerAddon(new Average());
		MAddonsFinder.registerAddon(new Divide());
		MAddonsFinder.registerAddon(new Mod());
		MAddonsFinder.registerAddon(new Multiply());
		MAddonsFinder.registerAddon(new Pow());
		MAddonsFinder.registerAddon(new Round());
		MAddonsFinder.registerAddon(new Subtract());
		MAddonsFinder.registerAddon(new Sum());
		
		MAddonsFinder.registerAddon(new MSingleMathOperation());
		MAddonsFinder.registerAddon(new PLUS());
		MAddonsFinder.registerAddon(new MINUS());
		MAddonsFinder.registerAddon(new MULTIPLIED());
		MAddonsFinder.registerAddon(new DIVIDED());
		MAddonsFinder.registerAddon(new MODULO());
		MAddonsFinder.registerAddon(new POWER());
	}
}
