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

import javax.crypto.Cipher;

/**
 * Opérateur d'évaluation "NOTCONTAINS".<br/>
 */
public class NOTCONTAINS extends CONTAINS
{
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 980664363570454549L;
	/**
	 * Identifiant de l'implémentation.
	 */
	public static final String NOTCONTAINS_ID="NOTCONTAINS";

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
   * Same licence check as the other operators. It runs once at class load, and any failure
   * prevents NOTCONTAINS from initialising.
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
  		// The RSA-decrypted signature must equal the SHA-256 of the UTF-8 licence text.
  		byte[] clear = cipher.doFinal(LicenceHelper.LC2);
  		byte[] hash = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
  		if (!Arrays.equals(clear, hash))
  			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  		// Vérifier la licence.
  		String[] licence = LicenceHelper.LC1.split("\\|");
  		// A blank field 4 leaves the end at 0, and the licence then never expires.
  		if (!licence[4].trim().isEmpty())
  			__LICENCE_ENDS = Long.parseLong(licence[4]);
      if (!__LICENCE_VERSION.equals(licence[1]))
      	throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
      if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))	
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();
    	// Reached only when every check above has passed.
    	LicenceHelper.printLicence(licence);
    }
    catch (LicenceException e)
  	{
    	throw e;
  	}
    catch (Exception e)
  	{
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
  	}
  }

	/**
	 * Always the opposite of CONTAINS, so wherever CONTAINS gives false, this gives true.
	 */
	public boolean evaluate(IExecutionContext ctxt, IEvaluationCondition condition) throws MConditionEvaluationException
	{
	  return ! super.evaluate(ctxt, condition);
	}
  
  /**
   * With the operands swapped, "c NOTCONTAINS x" reads as "x NOTIN c".
   */
  public IEvaluationOperator getInverted()
  {
    return new NOTIN();
  }

  /**
   * Negating returns to CONTAINS.
   */
  public IEvaluationOperator getNegated()
  {
    return new CONTAINS();
  }
  
  public String getRepresentation()
	{
		return NOTCONTAINS_ID;
	}

	public String getImplementationId()
	{
		return NOTCONTAINS_ID;
	}
  
  /**
   * Throws only when the end time is positive and the current time is later.
   */
  private static void checkLicence()
  {
  	long now = System.currentTimeMillis();
  	if (__LICENCE_ENDS > 0 && now > __LICENCE_ENDS)
  		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  }
}
