/*
 * Computes a left-to-right remainder over the operands supplied by InternalIterator. The first
 * usable value becomes the running result, and each later usable value replaces it with the result
 * minus the truncated quotient times that value. The same static licence check as
 * MArithmeticManager runs when this class loads, so a failed check stops Mod from being created.
 * getImplementationId returns MOD_ID as this implementation's identifier.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Opération de modulo
 * x = 5 mod 2 = 1
 * x = 9 mod 3 = 0
 * x = 4 mod 4 = 0
 */
public class Mod extends MArithmeticAccessor {

	/** UID pour sérialisation */
	private static final long serialVersionUID = 6732730263347898588L;

	/** Modul id */
	public static final String MOD_ID = "MOD";

	/** Date d'expiration de la licence (0 si aucune) */
	private static long licenceExpiry;
	
	static {
		try
		{
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory kfactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));
			rsa.init(Cipher.DECRYPT_MODE, kfactory.generatePublic(pubKeySpec));
			String license = new String(rsa.doFinal(LicenceHelper.LC2));
			if (!license.startsWith(LicenceHelper.LC1)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			int idx = license.lastIndexOf("###");
			if (idx >= 0)
			{
				// Each class keeps its own static licenceExpiry, filled only by its own
				// initializer.
				licenceExpiry = Long.parseLong(license.substring(idx + 3));
			}
			String version = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1, LicenceHelper.LC1.lastIndexOf('|'));
			if (!"1.x".equals(version)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			String type = LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|')+1);
			if (!"FULL".equals(type)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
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
	 * Constructeur par défaut
	 */
	public Mod() {
		super();
	}

	/**
	 * Constructeur
	 * @param single une opérande
	 */
	public Mod(final IReadAccessor single) {
		super(single);
	}

	/**
	 * Constructeur
	 * @param list une liste d'opérandes
	 */
	public Mod(final List<IReadAccessor> list) {
		super(list);
	}

	/**
	 * Constructeur
	 * @param list un tableau d'opérandes
	 */
	public Mod(final IReadAccessor... list) {
		super(list);
	} 

	/**
	 * {@inheritDoc}
	 * @see com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor#evaluate(com.dalnevan.mrules.context.execute.IExecutionContext,
	 *      com.dalnevan.mrules.accessor.arithmetic.MArithmeticAccessor.InternalIterator)
	 */
	@Override
	public BigDecimal evaluate(IExecutionContext context, InternalIterator it) throws MAccessorException {
		BigDecimal res = null;
		while (it.hasNext()) {
			final BigDecimal val = it.next();
			// Null values and values the iterator flags as invalid are skipped; if none remain,
			// the method returns null.
			if (val != null){
				if(it.isValidValue()) {
					// Example with 17, 5, 3: res=17, then 17/5 truncates to 3 and 17-15=2, then
					// 2/3 truncates to 0 so res stays 2. Rounding DOWN keeps the dividend's sign
					// (-7 mod 2 gives -7-(-6)=-1), fractional operands work (5.5 mod 2 gives 1.5),
					// and a zero operand makes divide throw ArithmeticException.
					res = (res == null) ? val : res.subtract(res.divide(val,0,RoundingMode.DOWN).multiply(val));
				}
			}
		} 

		return res;
	} 

	/**
	 * {@inheritDoc}
	 * @see com.dalnevan.mrules.accessor.IAccessor#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return MOD_ID;
	} 
}
