package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.convert.ConvertUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;

/**
 * Opérateur d'évaluation "MATCH".
 */
public class MATCH extends AbstractEvaluationOperator
{
	/**
	 * UID.
	 */
	private static final long serialVersionUID = -3624062104343808321L;
	/**
	 * Identifiant de l'implémentation.
	 */
	public static final String MATCH_ID="MATCH";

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
   * Executed once at class load. Any failure throws, and MATCH cannot be initialised.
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
  		// The decrypted signature must be byte-equal to the SHA-256 of the UTF-8 licence text.
  		byte[] clear = cipher.doFinal(LicenceHelper.LC2);
  		byte[] hash = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
  		if (!Arrays.equals(clear, hash))
  			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  		// Vérifier la licence.
  		String[] licence = LicenceHelper.LC1.split("\\|");
  		// Blank field 4 keeps the end time at 0, which means no expiry.
  		if (!licence[4].trim().isEmpty())
  			__LICENCE_ENDS = Long.parseLong(licence[4]);
      if (!__LICENCE_VERSION.equals(licence[1]))
      	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
      if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))	
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();

    	LicenceHelper.printLicence(licence);
    }
    catch (LicenceException e)
  	{
    	throw e;
  	}
    catch (Exception e)
  	{
  		// Other failures, such as a bad number or a missing field, become an invalid-licence error
  		// with the cause attached.
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
  	}
  }

	public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition) throws MConditionEvaluationException
	{
		Object source = condition.getSourceValue(ctxt);
		// The source is tested first, so the reference value is not read for a null source.
		if (source == null)
			return false; // null ne peut jamais matcher quoi que ce soit...
		Object reference = condition.getReferenceValue(ctxt);
    try
		{
  		// Sources that are not strings are converted with the default ConvertUtils instance before
  		// matching.
  		String strSource = source instanceof String ? (String) source : ConvertUtils.getDefaultInstance().toString(source);
    	// Référence déjà compilée en Pattern : on l'utilise directement.
			if (reference instanceof Pattern)
				return ((Pattern) reference).matcher(strSource).matches();
    	// Both branches require the whole string to match. For example, "abc" against "b" is
    	// false, while "abc" against ".*b.*" is true.
    	return strSource.matches(ConvertUtils.getDefaultInstance().toString(reference));
		}
    catch (PatternSyntaxException e)
    {
    	// The reference appears in the message, so the faulty pattern text is shown.
    	throw new MConditionEvaluationException(new MessageInfo(Messages.MRU_INVALID_REGEXP, reference), this, e);
    }
	}
	
	/**
	 * Returns null. No operator expresses MATCH with the operands swapped.
	 */
	public IEvaluationOperator getInverted()
	{
		return null;
	}
	
	public IEvaluationOperator getNegated()
	{
	  return new NOTMATCH();
	}
	
	public String getRepresentation()
	{
		return MATCH_ID;
	}
	
	public String getImplementationId()
	{
		return MATCH_ID;
	}
	
	public Class<?> getSourceExpectedType()
	{
		return String.class;
	}
	
	/**
	 * A Pattern reference takes the precompiled branch in evaluate.
	 */
	public Class<?> getReferenceExpectedType(Class<?> srcType, Class<?> srcGenericType)
	{
	  return Pattern.class;
	}
  
  private static void checkLicence()
  {
  	long now = System.currentTimeMillis();
  	if (__LICENCE_ENDS > 0 && now > __LICENCE_ENDS)
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  }
}
