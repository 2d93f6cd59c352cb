package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Opérateur d'évaluation "<=" (less than or equal to).
 */
public class LTE extends AbstractEvaluationOperator
{
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1255134903678948636L;
	/**
	 * Identifiant de l'implémentation.
	 */
	public static final String LTE_ID="LTE";

	/**
	 * Nom du module pour la gestion des licences.
	 */
  private static final String __MODULE_NAME = "BRE";
	/**
	 * La version de la licence utilisée par cette classe ou d'autres classes du même module.
	 */
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Date et heure de fin de validité de la licence (en millisecondes depuis le 1er janvier 1970).
	 */
	private static long __LICENCE_ENDS = 0;
  
  /**
   * Licence check run once at class load. An exception here prevents LTE from being initialised.
   */
  static
  {
  	try
    {
    	// Vérifier que la licence possède une signature valide.
    	// Cette vérification nécessite d'effectuer les opérations suivantes:
    	// 1- Lire la clé publique
    	byte[] encoded = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      // 2- Déchiffrer la signature de la licence en utilisant la clé publique.
    	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    	KeyFactory kf = KeyFactory.getInstance("RSA");
    	X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
    	PublicKey pubKey = kf.generatePublic(keySpec);
    	cipher.init(Cipher.DECRYPT_MODE, pubKey);
  		// vérifier le message envoyé par hachage.
  		MessageDigest digest = MessageDigest.getInstance("SHA-256");
  		// The RSA-decrypted signature is compared with the SHA-256 hash of the licence text
  		// encoded as UTF-8.
  		byte[] clear = cipher.doFinal(LicenceHelper.LC2);
  		byte[] hash = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
  		if (!Arrays.equals(clear, hash))
  			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  		// Vérifier la licence.
  		String[] licence = LicenceHelper.LC1.split("\\|");
  		// End time in milliseconds from field 4. If it is blank, 0 is kept and the licence does
  		// not expire.
  		if (!licence[4].trim().isEmpty())
  			__LICENCE_ENDS = Long.parseLong(licence[4]);
      if (!__LICENCE_VERSION.equals(licence[1]))
      	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
      // Passes when "BRE" appears anywhere in field 2.
      if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))	
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();

    	LicenceHelper.printLicence(licence);
    }
    catch (LicenceException e)
  	{
    	// Keeps the specific licence message rather than wrapping it.
    	throw e;
  	}
    catch (Exception e)
  	{
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
  	}
  }

  @SuppressWarnings("unchecked")
	public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition) throws MConditionEvaluationException
	{
		Comparable<Object> source = (Comparable<Object>) condition.getSourceValue(ctxt);
		Comparable<Object> reference = (Comparable<Object>) condition.getReferenceValue(ctxt);
		// Null on either side yields false, not an exception.
		if (source == null || reference == null)
			return false;
		// Equal values match here, unlike LT. For example, 5 <= 5 is true.
		return MBeanUtils.comp(source, reference) <= 0;
	}
	
	/**
	 * Swapping the operands turns "a <= b" into "b >= a".
	 */
	public IEvaluationOperator getInverted()
	{
		return new GTE();
	}
	
	/**
	 * The negation of "<=" is ">".
	 */
	public IEvaluationOperator getNegated()
	{
		return new GT();
	}
	
	public String getRepresentation()
	{
		return "<=";
	}
	
	public String getImplementationId()
	{
		return LTE_ID;
	}
	
	public Class<?> getSourceExpectedType()
	{
		return Comparable.class;
	}
  
  private static void checkLicence()
  {
  	long now = System.currentTimeMillis();
  	if (__LICENCE_ENDS > 0 && now > __LICENCE_ENDS)
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  }
}
