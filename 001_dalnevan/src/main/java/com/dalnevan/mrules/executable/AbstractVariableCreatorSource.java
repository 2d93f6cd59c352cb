/*
 * Extends the variable creator with a read accessor that supplies the variable's value, and adds
 * it to compilation, cloning, equality and hashing. The class runs its own licence check at
 * initialisation with the same steps and failures as its parent.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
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

@PersistantProperties(properties={
    @PersistantProperty(property="source")
})
public abstract class AbstractVariableCreatorSource extends AbstractVariableCreator {
  
  private static final long serialVersionUID = 7516063698494059509L;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;
	
	// Initialising this class first initialises its parent, so the parent's check runs before this
	// one.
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
			// Field 4 must be blank or a number; any other text makes parseLong throw, which is
			// reported as an invalid licence.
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

	private IReadAccessor source;

  public AbstractVariableCreatorSource()
  {}
  
  public AbstractVariableCreatorSource(String var, IReadAccessor source)
  {
    // Goes through setVar so that varName is derived as well.
    setVar(var);
    this.source = source;
  }

  @Override
  protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException {
    // The parent's check runs first, so a missing var is reported before a missing source.
    super.compileExecutable(ctxt);
    if (source==null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
    // Compilation is passed on to the accessor, so errors inside the source expression are raised
    // here.
    source.compileRead(ctxt);
  }
  
  public AbstractVariableCreatorSource clone()
  {
    AbstractVariableCreatorSource vc = (AbstractVariableCreatorSource)super.clone();
    // The accessor is copied rather than shared, so compiling or changing the clone leaves this
    // instance's source alone.
    vc.source = MAddonsUtils.cloneAddon(this.source);
    return vc;
  }
  
  public boolean equals(Object o)
  {
    if (o==this) return true;
    if (o==null || getClass()!=o.getClass()) return false;
    AbstractVariableCreatorSource vc = (AbstractVariableCreatorSource)o;
    // The parent compares var and type; the source is then compared through MBeanUtils.eq.
    if (!super.equals(vc)) return false;
    if (!MBeanUtils.eq(this.source, vc.source)) return false;
    return true;
  }
  
  public int hashCode()
  {
    // Adds the source's hash to the parent's sum, so objects that are equal still get the same
    // hash.
    return super.hashCode()
         + MBeanUtils.computeHashCode(source);
  }  

  public IReadAccessor getSource()
  {
    return source;
  }
  public void setSource(IReadAccessor source)
  {
    this.source = source;
  }

	// A positive expiry already in the past fails; 0 never does.
	private static void checkLicence()
	{
		if (__LICENCE_ENDS>0L && System.currentTimeMillis()>__LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}

}
