/*
 * An immutable directive with a type, debug information and an optional target name, which tells
 * which executables it applies to. Loading the class checks the licence first, with the same steps
 * and failures as the variable creators.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.addon.IAddon;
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

public class ExecutionControlDirective implements IExecutionControlDirective
{

	private static final long serialVersionUID = -9171320201762696213L;

	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;
	
	/**
	 * Loading this class fails with a LicenceException unless the signed licence, version "2" and
	 * a module list containing "BRE" all pass.
	 */
	static
	{
		try
		{
			// check the licence
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory kf = KeyFactory.getInstance("RSA");
			byte[] pubKeyBytes = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
			X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKeyBytes);
			PublicKey k = kf.generatePublic(ks);
			cipher.init(Cipher.DECRYPT_MODE, k);
			byte[] decoded = cipher.doFinal(LicenceHelper.LC2);
			if (!Arrays.equals(decoded, MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			String[] ll = LicenceHelper.LC1.split("\\|");
			if (!ll[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(ll[4]);

			if (!__LICENCE_VERSION.equals(ll[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ll[1]));
			if (!ll[2].matches(".*\\;?BRE\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			
			checkLicence();
			LicenceHelper.printLicence(ll);
		}
		catch(LicenceException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
  /**
   * Set once in the constructor and never changed, so one instance can be shared.
   */
  private final String type;
  private final String appliesTo;
  private final String debugInfo;
  
  public ExecutionControlDirective(String type, String appliesTo, String debugInfo)
  {
    this.type = type;
    this.appliesTo = appliesTo;
    this.debugInfo = debugInfo;
  }
  
  public String getType()
  {
    return type;
  }
  
  public String getDebugInfo()
  {
    return debugInfo;
  }
  
  
  /**
   * Protected: visible to subclasses and this package only.
   */
  protected String getAppliesTo()
  {
    return appliesTo;
  }

  
  /**
   * A directive without target applies to every executable, otherwise only to the one with the same name.
   */
  public boolean isApplyingTo(IAddon executable)
  {
    // With appliesTo "r1", an executable named "r1" gives true and one named "r2" gives false; a
    // null target matches every executable, even one with a null name.
    if (appliesTo!=null && !appliesTo.equals(executable.getName()))
      return false;
    else
      return true;
  }
  
	/**
	 * Expiry is compared with the current time on each call; here it is called once, during class
	 * initialisation.
	 */
	private static void checkLicence()
	{
		if (__LICENCE_ENDS>0L && System.currentTimeMillis()>__LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
  
}
