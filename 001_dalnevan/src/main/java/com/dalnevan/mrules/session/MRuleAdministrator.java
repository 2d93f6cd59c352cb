package com.dalnevan.mrules.session;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.Pair;

import java.util.HashMap;
import java.util.Map;

import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetProvider;

/**
 * The RuleAdministrator supports the configuration of ruleAdministration properties. Implementation
 * of this object is required to return LocalRuleExecutionSetProvider and
 * RemoteRuleExecutionSetProvider. Implementation is required to be JavaBean compliant. The
 * administrator provides methods for registering and deregistering RuleExecutionSet and provides
 * methods to create ExecutionSet Providers.
 */
public final class MRuleAdministrator implements RuleAdministrator {

  /**
   * <code>LOG</code> to be static and final so that it's safe to share between threads and the
   * cleaner doesn't have to worry about it
   */
  private static final Log LOG = LogFactory.getLog(MRuleAdministrator.class.getName());

  /**
   * <code>MRuleAdministratorHandler</code> initialize the instance on demand of the outer class
   */
  private static final class MRuleAdministratorHandler {

    /**
     * <code>INSTANCE</code>
     */
    private static final MRuleAdministrator INSTANCE = new MRuleAdministrator();

    /**
     * Prevent creation of this class
     */
    private MRuleAdministratorHandler() {
      super();
    }

  }

  /**
   * Prevent creation of this class
   */
  private MRuleAdministrator() {
    super();
  }

  /**
   * Retrieve the unique instance of MRuleAdministrator
   * The initialization phase is separated from class loading to avoid synchronized keyword and
   * still provide lazy loading for singleton
   * @return <code>MRuleAdministrator</code>
   */
  public static MRuleAdministrator getInstance() {
    // The nested holder class is initialized, and INSTANCE built, only on the first call here. The
    // JVM's class initialization makes that single creation thread-safe without locking.
    return MRuleAdministratorHandler.INSTANCE;
  }

  /**
   * Deregister the rule execution set specified by the URI.
   * @param uri
   *          <code>String</code> identifying the rule execution set.
   * @param parameters
   *          <code>Map</code> containing administration properties. Specific to vendor.
   */
  @Override
  public final void deregisterRuleExecutionSet(String uri, Map parameters) {
    // removeEngines returns true only when an entry existed for the URI. Both outcomes are only
    // logged, so deregistering an unknown URI does not fail.
    if (MRulesBuilder.removeEngines(uri)) {
      // a previous value was associated with URI and has been removed
      if (LOG.isInfoEnabled()) {
        LOG.info(new StringBuilder("Rule Engine instance has been deregistered and removed from cache for URI ").append(uri).toString());
      }
    } else {
      // no previous value was associated with URI
      if (LOG.isInfoEnabled()) {
        LOG.info(new StringBuilder("Rule Engine instance has been deregistered but was not found in cache for URI ").append(uri).toString());
      }
    }
  }

  /**
   * Obtain a handle to a LocalRuleExecutionSetProvider.
   * This object is used for creating RuleExecutionSet from local repository.
   * @param parameters
   *          <code>Map</code> containing administration properties. Specific to vendor.
   * @return <code>LocalRuleExecutionSetProvider</code>.
   */
  @Override
  public final LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map parameters) {
    // Each call returns a new builder over the given parameters.
    return new MRulesBuilder(parameters);
  }

  /**
   * Obtain a handle to a RuleExecutionSetProvider.
   * This object is used for creating RuleExecutionSet from remote repository.
   * @param map
   *          <code>Map</code> containing administration properties. Specific to vendor.
   * @return <code>RuleExecutionSetProvider</code>.
   */
  @Override
  public final RuleExecutionSetProvider getRuleExecutionSetProvider(Map map) {
    return new MRulesBuilder(map);
  }

  /**
   * Register the ExecutionSet.
   * This can be used to register rule execution sets that are obtained by some means other then the
   * provider, for example, from an XML stream, a property file, or even manually by adding rules.
   * Typically, this will be used in a test environment, or when a Java Object is preferable for
   * storing execution rule sets.
   * @param uri
   *          <code>String</code> uri to associate with this rule execution set.
   * @param rulesExecutionSet
   *          <code>RuleExecutionSet</code> containing the rule execution set to be registered.
   * @param map
   *          <code>Map</code> additional properties
   */
  @Override
  public final void registerRuleExecutionSet(String uri, RuleExecutionSet rulesExecutionSet, Map map) {
    // Only IMRuleExecutionSet instances can be registered. Other RuleExecutionSet implementations
    // fail this cast with ClassCastException.
    registerRuleExecutionSet(uri, (IMRuleExecutionSet) rulesExecutionSet, map);
  }

  /**
   * Register the ExecutionSet.
   * This can be used to register rule execution sets that are obtained by some means other then the
   * provider, for example, from an XML stream, a property file, or even manually by adding rules.
   * Typically, this will be used in a test environment, or when a Java Object is preferable for
   * storing execution rule sets.
   * @param uri
   *          <code>String</code> uri to associate with this rule execution set.
   * @param rulesExecutionSet
   *          <code>IMRuleExecutionSet</code> rule execution set to be registered.
   * @param properties
   *          <code>Map</code> additional properties
   */
  public final void registerRuleExecutionSet(String uri, IMRuleExecutionSet rulesExecutionSet, Map<String, String> properties) {
    // Save a copy of the rule execution set to ensure external alteration is impossible
    final IMRuleExecutionSet clone = rulesExecutionSet.clone();

    // prepare putting into cache
    Pair engine = new Pair();
    // The revision is held as a string and starts at "0" for a set registered here.
    engine.first = "0";// begin with revision 0
    engine.second = clone;

    // prepare metadata to put in booster
    final HashMap<String, String> map = (properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties));
    // The properties are copied before writing, so the caller's map is left unchanged. The uri
    // argument overrides any ruleengine_uri value the properties held.
    map.put(CustomProperties.ruleengine_uri.getLabel(), uri);
    // Metadata is updated on the clone that goes into the cache, not on the caller's set.
    MRulesBuilder.updateMetaData(map, (IMRuleExecutionSet) engine.second);

    // then register and cache this engine with its URI
    if (MRulesBuilder.putEngines(uri, engine)) {
      // a previous value was associated with URI and has been replaced
      if (LOG.isInfoEnabled()) {
        // putEngines returns true when it replaced an earlier entry for the same URI. The new set
        // is cached in both cases.
        LOG.info(new StringBuilder("Already registered Rule Engine instance has been replaced in cache for URI ").append(uri).toString());
      }
    } else {
      // no previous value was associated with URI
      if (LOG.isInfoEnabled()) {
        LOG.info(new StringBuilder("Rule Engine instance has been registered and put in cache for URI ").append(uri).toString());
      }
    }
  }

}
