/*
 * Holds the settings shared by rule execution set factories: compilation level, whether that level
 * is forced, an explicit compilation context, the optimization flag and the cache activation
 * resolver. Subclasses call compile on a set they have built, which picks a compilation context,
 * pushes these settings into it and runs it. The settings are plain mutable fields read at compile
 * time, so setter changes affect later compile calls. Loading the class runs a static licence
 * check, and any LicenceException it throws stops the class from initialising.
 */
package com.dalnevan.mrules.factory;

import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.compile.MStandaloneCompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class AbstractRuleExecutionSetFactory implements IRuleExecutionSetFactory {

  /**
   * Stays null when the factory is built from a compilation context only. In that case compile
   * never takes the LIGHT standalone fallback.
   */
  private CompilationLevel compilationLevel;

  /**
   * False unless set; only honoured by compile when compilationLevel is non-null.
   */
  private boolean forceCompilationLevel;

  /**
   * When non-null, compile uses this context directly and skips every level-based choice.
   */
  private ICompilationContext compilationContext;

  private boolean optimizationEnabled;
  
  private ICacheActivationResolver cacheActivationResolver;
  
  public AbstractRuleExecutionSetFactory() {
    // STANDARD is the default level for factories built without arguments.
    this(CompilationLevel.STANDARD);
  }

  public AbstractRuleExecutionSetFactory(CompilationLevel compilationLevel) {
    super();
    optimizationEnabled = true;
    // The resolver comes from the addons finder at construction and can be replaced through the
    // setter before compiling.
    cacheActivationResolver = MAddonsFinder.getCacheActivationResolver();
    this.compilationLevel = compilationLevel;
  }

  public AbstractRuleExecutionSetFactory(CompilationLevel compilationLevel,
      boolean forceCompilationLevel) {
    super();
    optimizationEnabled = true;
    cacheActivationResolver = MAddonsFinder.getCacheActivationResolver();
    this.compilationLevel = compilationLevel;
    this.forceCompilationLevel = forceCompilationLevel;
  }

  public AbstractRuleExecutionSetFactory(ICompilationContext compilationContext) {
    super();
    optimizationEnabled = true;
    cacheActivationResolver = MAddonsFinder.getCacheActivationResolver();
    this.compilationContext = compilationContext;
  }

  @Override
  public CompilationLevel getCompilationLevel() {
    return compilationLevel;
  }

  @Override
  public void setCompilationLevel(CompilationLevel compilationLevel) {
    this.compilationLevel = compilationLevel;
  }

  /**
   * @return the forceCompilationLevel
   */
  @Override
  public boolean isForceCompilationLevel() {
    return forceCompilationLevel;
  }

  /**
   * @param forceCompilationLevel the forceCompilationLevel to set
   */
  @Override
  public void setForceCompilationLevel(boolean forceCompilationLevel) {
    this.forceCompilationLevel = forceCompilationLevel;
  }

  /**
   * @return the compilationContext
   */
  @Override
  public ICompilationContext getCompilationContext() {
    return compilationContext;
  }

  /**
   * @param compilationContext the compilationContext to set
   */
  @Override
  public void setCompilationContext(ICompilationContext compilationContext) {
    this.compilationContext = compilationContext;
  }

  @Override
  public boolean isOptimizationEnabled() {
    return optimizationEnabled;
  }

  @Override
  public void setOptimizationEnabled(boolean optimize) {
    optimizationEnabled = optimize;
  }
  
  @Override
  public ICacheActivationResolver getCacheActivationResolver() {
    return cacheActivationResolver;
  }

  @Override
  public void setCacheActivationResolver(ICacheActivationResolver cacheActivationResolver) {
    this.cacheActivationResolver = cacheActivationResolver;
  }

  /**
   * Compiles the rule execution set.
   * If no compilation context is set on this factory, it is obtained from
   * the context factory of the rule execution set, using the compilation
   * level of this factory when it is forced or when the context factory
   * defines none. Without any context, a standalone context is used for
   * the LIGHT compilation level.
   * 
   * @param ruleExecutionSet the rule execution set to compile
   * @throws MConfigurationException if anything is wrong
   * @throws MRuleValidationException if there's a rule validation exception
   */
  protected void compile(IMRuleExecutionSet ruleExecutionSet) 
      throws MConfigurationException, MRuleValidationException {
    // The explicit context takes precedence; the set's context factory is consulted only when none
    // was configured.
    ICompilationContext cContext = getCompilationContext();
    if (cContext == null && ruleExecutionSet.getContextFactory() != null) {
      // Example: with factory level LIGHT, force off and a context factory level of STANDARD, the
      // else branch uses the context factory's own level. With force on, LIGHT is passed instead.
      // When the context factory level is null, this factory's level is passed even if it is null.
      if ((getCompilationLevel() != null && isForceCompilationLevel()) ||
          ruleExecutionSet.getContextFactory().getCompilationLevel() == null) {
        cContext = ruleExecutionSet.getContextFactory().getCompilationContext(getCompilationLevel());
      } else {
        cContext = ruleExecutionSet.getContextFactory().getCompilationContext();
      }
    }
    // The standalone fallback applies only to LIGHT; for other levels with no context found, the
    // set is returned uncompiled without error.
    if (cContext == null && getCompilationLevel() == CompilationLevel.LIGHT) {
      cContext = new MStandaloneCompilationContext(CompilationLevel.LIGHT);
    }
    if (cContext != null) {
      // These values overwrite whatever a shared context held before, so the last factory to
      // compile with it wins.
      cContext.setCacheActivationResolver(cacheActivationResolver);
      cContext.setOptimizationEnabled(isOptimizationEnabled());
      cContext.setExecutionSet(ruleExecutionSet);
      cContext.compile();
    }
  }

  /**
   * Licence check
   */
  private static final String __MODULE_NAME = "BRE";  
  private static final String __LICENCE_VERSION = "2"; 
  /**
   * Zero means no expiry and is kept when the fifth licence field is blank.
   */
  private static long __LICENCE_ENDS = 0;
  static {
    try {
      // Decrypting the RSA signature in LC2 with the embedded public key must yield the SHA-256
      // digest of LC1's UTF-8 bytes, which verifies LC1 against the signature.
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      String keyData = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhC"
          + "zvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
      c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(keyData.toCharArray()))));
      byte[] d = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
      if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), d)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Fields are separated by '|'. Fewer than five fields cause an index exception, which is
      // reported as an invalid licence.
      String[] ll = LicenceHelper.LC1.split("\\|");
      // Read as epoch milliseconds, since checkLicence compares it with System.currentTimeMillis.
      if (!ll[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(ll[4]);
      if (!__LICENCE_VERSION.equals(ll[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ll[1]));
      }
      // The third field must contain the module name somewhere in its text.
      if (!ll[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(ll);
    } catch(LicenceException e) {
      // Rethrown unchanged to keep the specific message; crypto, parsing and index failures are
      // mapped to the generic invalid-licence message below.
      throw e;
    } catch(Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }
  
  private static void checkLicence() {
    // Only a positive end time can expire the licence; the check runs once, during class
    // initialisation.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
