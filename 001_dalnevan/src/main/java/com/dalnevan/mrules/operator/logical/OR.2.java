package com.dalnevan.mrules.operator.logical;

import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Logical operator that holds when at least one child condition holds.
 */
public class OR extends AbstractLogicalOperator {

	private static long licenceExpiry;

	// Verifies the licence when the class is loaded
	static {
		licenceExpiry = 0L;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			c.init(Cipher.DECRYPT_MODE, keyFact.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			String l;
			// The licence text decrypted from LC2 must begin with LC1. An optional "###" suffix
			// gives the expiry in epoch milliseconds.
			if((l = new String(c.doFinal(LicenceHelper.LC2))).startsWith(LicenceHelper.LC1)) {
				int d;
				if((d = l.lastIndexOf("###")) >= 0) {
					licenceExpiry = Long.parseLong(l.substring(d + 3));
				}
				if(!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
				}
				if(!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|') + 1))) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
				}
				if(licenceExpiry > 0) {
					if(System.currentTimeMillis() > licenceExpiry) {
						throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
					}
				}
				LicenceHelper.printLicence(l);
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch(LicenceException e) {
			// Any failure here aborts class initialisation, so OR cannot be used afterwards.
			throw e;
		} catch(Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private static final long serialVersionUID = -5835314337009366626L;

	public static final String OR_ID = "OR";


	@Override
	public boolean evaluate(final IExecutionContext context, final Iterable<ICondition> conditions)
	throws MConditionEvaluationException {
		for(ICondition c : conditions) {
			// This loop stops at the first true condition, so later conditions are not evaluated.
			// An empty sequence yields false.
			if(c.evaluate(context)) return true;
		}
		return false;
	}


    //==========================================
	// Getters and Setters
	//==========================================

	@Override
	public int getWeight() {
		// Weight 200, below AND and XOR but above VALBETWEEN.
		return 200;
	}

	@Override
	public String getRepresentation() {
		return "||";
	}

	@Override
	public String getImplementationId() {
		return OR_ID;
	}


}
