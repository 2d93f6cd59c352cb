/*
 * Abstract base for executables that define a named variable: it holds the variable name and an
 * optional type, keeps a derived name with the "$" prefix in step with the name, requires the name
 * when compiled, and compares and hashes instances on name and type. Before any instance can
 * exist, the static block checks the licence: it verifies the signed licence text, then its
 * version, module list and expiry, and fails class initialisation with a LicenceException if any
 * check fails.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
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
    @PersistantProperty(property="var"),
    @PersistantProperty(property="type")
})
public abstract class AbstractVariableCreator extends AbstractExecutable {
  
  private static final long serialVersionUID = 7516063698494059509L;

  public static final String VAR_PREFIX = "$";

  private String var;
  private String type;
  
  private String varName;

  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0L;
  
  // Runs once, when the class is first initialised; LicenceException escapes a static block, so it
  // is unchecked, and throwing it makes the class unusable.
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
      // The bytes LC2 decrypted with the public key must equal the SHA-256 digest of the UTF-8
      // bytes of LC1, so LC1 cannot be changed without a matching LC2.
      byte[] decoded = cipher.doFinal(LicenceHelper.LC2);
      if (!Arrays.equals(decoded, MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      // LC1 is split on "|": field 1 is the version, field 2 the modules and field 4 the expiry in
      // epoch milliseconds; fewer than five fields throws an index error, which is reported as an
      // invalid licence.
      String[] ll = LicenceHelper.LC1.split("\\|");
      if (!ll[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(ll[4]);

      if (!__LICENCE_VERSION.equals(ll[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ll[1]));
      // Both semicolons are optional, so any module text containing "BRE" passes, for example
      // "CORE;BRE".
      if (!ll[2].matches(".*\\;?BRE\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      
      // Must follow the parse of field 4; a blank field leaves the expiry at 0, which means no
      // expiry.
      checkLicence();
      
      LicenceHelper.printLicence(ll);
    }
    catch(LicenceException e)
    {
      // Rethrown as is, so the specific version, module or expiry message is kept; any other
      // failure becomes a generic invalid-licence error.
      throw e;
    }
    catch(Exception e)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  public AbstractVariableCreator()
  {}
  
  public AbstractVariableCreator(String var)
  {
    setVar(var);
  }

  @Override
  protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException {
    // Only the name is required; a null type is accepted.
    if (var==null) throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "var"), this);
  }
  
  public AbstractVariableCreator clone()
  {
    return (AbstractVariableCreator)super.clone();
  }
  
  // varName is left out because setVar derives it from var; an instance of a subclass never equals
  // one of its parent.
  public boolean equals(Object o)
  {
    if (o==this) return true;
    if (o==null || getClass()!=o.getClass()) return false;
    AbstractVariableCreator vc = (AbstractVariableCreator)o;
    if (!MBeanUtils.eq(this.var, vc.var)) return false;
    if (!MBeanUtils.eq(this.type, vc.type)) return false;
    return true;
  }
  
  public int hashCode()
  {
    return MBeanUtils.computeHashCode(var)
         + MBeanUtils.computeHashCode(type);
  }  

  
  // The message is built only when debugging is on; for 5 it reads "Variable x is defined with
  // value 5 (class java.lang.Integer).", for null just "... value null.".
  protected void debugVariableCreation(IExecutionContext ctxt, Object o)
  {
    if (ctxt.isDebugEnabled())
      ctxt.debugSub(new StringBuilder("Variable ")
          .append(this.getVar()).append(" is defined with value ")
          .append(o).append(o==null?".":new StringBuilder(" (").append(o.getClass()).append(").").toString()).toString());
  }
  
  public String getVarName()
  {
    return varName;
  }
  public String getVar()
  {
    return var;
  }
  // Final, so the call from the constructor cannot be overridden; "total" gives varName "$total",
  // and null gives null.
  final
  public void setVar(String var)
  {
    this.var = var;
    this.varName = var==null ? null : new StringBuilder(VAR_PREFIX).append(var).toString();
  }

  
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }

  private static void checkLicence()
  {
    if (__LICENCE_ENDS>0L && System.currentTimeMillis()>__LICENCE_ENDS)
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  }

}
