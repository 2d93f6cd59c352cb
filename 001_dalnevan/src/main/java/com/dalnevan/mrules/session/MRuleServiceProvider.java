package com.dalnevan.mrules.session;

import com.dalnevan.mrules.exception.MConfigurationException;

import javax.rules.ConfigurationException;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;

/**
 * The MRuleServiceProvider supports the configuration of ruleExecution properties. Implementation
 * of this object is required to return RuleAdministrator and RuleRuntime. Implementation is
 * required to be JavaBean compliant. The provider is initialized by setting appropriate properties.
 * For JSR94 standard, the administrator is available statically
 */
public class MRuleServiceProvider extends RuleServiceProvider {

  /**
   * Register the RuleServiceProvider
   */
  static {
    try {
      // Registration runs when this class is initialized, for example through Class.forName. A
      // failure becomes IllegalStateException, which the JVM wraps in ExceptionInInitializerError,
      // leaving the class unusable.
      RuleServiceProviderManager.registerRuleServiceProvider("com.dalnevan.mrules", MRuleServiceProvider.class);
    } catch (ConfigurationException e) {
      throw new IllegalStateException("Can't register provider class: " + e.getMessage(), e); 
    }
  }

  /**
   * Get the RuleAdministrator corresponding to MRuleServiceProvider. In fact this is a singleton
   * @return RuleAdministrator.
   * @exception MConfigurationException.
   *              The method throws a javax.rules.ServiceProviderException in case of all errors
   *              related to provider support.
   */
  @Override
  public MRuleAdministrator getRuleAdministrator() throws MConfigurationException {
    // Every provider instance returns the same administrator.
    return MRuleAdministrator.getInstance();
  }

  /**
   * Get the Runtime corresponding to MRuleServiceProvider. In fact this is a singleton
   * @return RuleRuntime.
   * @exception MConfigurationException.
   *              The method throws a javax.rules.ConfigurationException in case of all errors
   *              related to provider support.
   */
  @Override
  public MRuleRuntime getRuleRuntime() throws MConfigurationException {
    // Every provider instance returns the same runtime.
    return MRuleRuntime.getInstance();
  }

}
