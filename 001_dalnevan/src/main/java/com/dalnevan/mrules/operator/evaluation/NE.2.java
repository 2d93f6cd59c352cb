package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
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
 * {@link IEvaluationOperator IEvaluationOperator} que permite verificar se
 * o valor de origem é diferente do valor de referência
 */
public class NE extends EQ
{

	/** Identificador do componente */
	public static final String NE_ID = "NE";

	//versão da estrutura utilizada no momento da serialização
	private static final long serialVersionUID = -7475464451364836940L;

	//Data limite para utilização
	private static long expiryTime = 0;
	
	/**
	 * Runs once when NE is first loaded, after EQ has been initialised. A LicenceException here
	 * leaves NE unusable.
	 */
	static
	{
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			String licence = new String(cipher.doFinal(LicenceHelper.LC2));
			// The decrypted text must begin with LC1.
			if (!licence.startsWith(LicenceHelper.LC1)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			int i = licence.lastIndexOf("###");
			// Text after the last "###" is parsed as epoch milliseconds. 0 or no marker means no
			// expiry.
			if (i >= 0) expiryTime = Long.parseLong(licence.substring(i+3));
			// LC1 fields are split by '|'. The middle must be "1.x" and the last must be "FULL".
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1, LicenceHelper.LC1.lastIndexOf('|')))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.lastIndexOf('|')+1))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_FULL_NEEDED));
			if ((expiryTime>0) && (System.currentTimeMillis() > expiryTime)) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			LicenceHelper.printLicence(licence);
		}
		catch (LicenceException lExc) {
			// Keeps the specific licence reason. Other failures become an invalid-licence error.
			throw lExc;
		} catch (Exception exc) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), exc);
		}
	}	
	
	@Override
	public boolean evaluate(IExecutionContext context, IEvaluationCondition condition) throws MConditionEvaluationException {
		// The exact complement of EQ for every input on which EQ returns. Exceptions from EQ pass
		// through unchanged.
		return !super.evaluate(context, condition);
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.operator.evaluation.IEvaluationOperator#getNegated()
	 */
	@Override
	public IEvaluationOperator getNegated() {
		return new EQ();
	}

	/**
	 * @return <b>"!="</b>
	 */
	@Override
	public String getRepresentation()
	{
		return "!=";
	}

	/**
	 * @return o identificador do componente
	 */
	@Override
	public String getImplementationId()
	{
		return NE_ID;
	}
}
