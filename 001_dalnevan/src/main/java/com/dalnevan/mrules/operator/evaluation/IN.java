package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Opérateur d'évaluation "IN".
 */
public class IN extends AbstractEvaluationOperator
{
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 5933027705958439706L;
	/**
	 * Identifiant de l'implémentation.
	 */
	public static final String IN_ID="IN";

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
   * Runs once, when the class is first loaded. Any failure throws from here, so the class cannot
   * be initialised and no IN operator can be created.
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
  		// The signature, decrypted with the public key, must equal the SHA-256 hash of the UTF-8
  		// bytes of the licence text. Any difference rejects the licence.
  		byte[] clear = cipher.doFinal(LicenceHelper.LC2);
  		byte[] hash = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
  		if (!Arrays.equals(clear, hash))
  			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  		// Vérifier la licence.
  		String[] licence = LicenceHelper.LC1.split("\\|");
  		// Field 4 holds the end time in milliseconds. If it is blank, the end stays 0, which
  		// checkLicence treats as no expiry.
  		if (!licence[4].trim().isEmpty())
  			__LICENCE_ENDS = Long.parseLong(licence[4]);
      if (!__LICENCE_VERSION.equals(licence[1]))
      	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
      // Field 2 lists the modules. The check passes when "BRE" appears anywhere in that field.
      if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))	
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();

    	LicenceHelper.printLicence(licence);
    }
    catch (LicenceException e)
  	{
    	// Rethrown as is, so the version, module or expiry message is not replaced by the generic
    	// one.
    	throw e;
  	}
    catch (Exception e)
  	{
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
  	}
  }

	public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition) throws MConditionEvaluationException
	{
		Object source = condition.getSourceValue(ctxt);
		// Dans le cas de IN la valeur de référence est une collection.
		@SuppressWarnings("unchecked")
		Collection<Object> reference = (Collection<Object>) condition.getReferenceValue(ctxt);
		// A null or empty reference gives false, not an exception.
		if (reference == null || reference.isEmpty())
			return false;
		return reference.contains(source);
	}
	
	/**
	 * With the operands swapped, "x IN c" reads as "c CONTAINS x".
	 */
	public IEvaluationOperator getInverted()
	{
		return new CONTAINS();
	}
	
	public IEvaluationOperator getNegated()
	{
		return new NOTIN();
	}
	
	public String getRepresentation()
	{
		return IN_ID;
	}
	
	public String getImplementationId()
	{
		return IN_ID;
	}
	
	public Class<?> getReferenceExpectedType(Class<?> srcType, Class<?> srcGenericType)
	{
		return Collection.class;
	}
	
	public Class<?> getReferencePreferredType(Class<?> srcType, Class<?> srcGenericType)
	{
		return Set.class;
	}
  
  /**
   * Throws only when the end time is positive and already past. An end of 0 never expires.
   */
  private static void checkLicence()
  {
  	long now = System.currentTimeMillis();
  	if (__LICENCE_ENDS > 0 && now > __LICENCE_ENDS)
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  }
}
