/*
 * Checks rule sets and sessions injected through MRulesInject under a Weld SE container. One
 * shared container, started before all tests and shut down after them, serves the test that
 * resolves the field pairing a JNDI name with a URI. The inject and injectSession jobs each boot
 * and shut down a container of their own and are handed to assertRefused by name, so those methods
 * must stay public static under these exact names.
 */
package com.dalnevan.mrules;

import static com.dalnevan.mrules.Refusal.assertRefused;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnevan.mrules.inject.MRulesInject;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.rules.RuleRuntime;
import javax.rules.RuleSession;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rule sets injected by CDI: the container discovers MRulesInjector through the engine's
 * beans.xml.
 */
public class CdiTest {

  /**
   * Both fields share the same URI and are Instance handles, so nothing is resolved until get is
   * called on one of them.
   */
  public static class Client {
    @Inject
    @MRulesInject(uri = "cdi/rules", configHolderImpl = "com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder",
        factoryImpl = "com.dalnevan.mrules.factory.xml.RichXMLFactory", xmlFile = "rules.xml")
    Instance<IMRuleExecutionSet> ruleSet;

    /**
     * Gives jndiName together with uri; jndiNameWithUriIsAConfigurationError expects resolving
     * this field to fail with a ConfigurationException somewhere in the cause chain.
     */
    @Inject
    @MRulesInject(uri = "cdi/rules", jndiName = "java:comp/env/rules")
    Instance<IMRuleExecutionSet> jndiAndUri;
  }

  /** A RuleSession matches the typed session producers only by their own types. */
  public static class SessionClient {
    /**
     * Plain field injection rather than an Instance, so selecting SessionClient is enough to run
     * the session producer.
     */
    @Inject
    @MRulesInject(uri = "cdi/rules", configHolderImpl = "com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder",
        factoryImpl = "com.dalnevan.mrules.factory.xml.RichXMLFactory", xmlFile = "rules.xml",
        sessionType = RuleRuntime.STATELESS_SESSION_TYPE)
    RuleSession session;
  }

  /**
   * Used only by jndiNameWithUriIsAConfigurationError; the refusal jobs never touch it.
   */
  private static WeldContainer container;

  @BeforeClass
  public static void start() {
    container = new Weld().addBeanClass(Client.class).initialize();
  }

  @AfterClass
  public static void stop() {
    container.shutdown();
  }

  /**
   * The finally block shuts down this private container even when get throws.
   */
  public static void inject() {
    final WeldContainer weld = new Weld().addBeanClass(Client.class).initialize();
    try {
      weld.select(Client.class).get().ruleSet.get();
    } finally {
      weld.shutdown();
    }
  }

  /**
   * No get call is needed here, unlike inject, because the session field is filled when the bean
   * is created.
   */
  public static void injectSession() {
    final WeldContainer weld = new Weld().addBeanClass(SessionClient.class).initialize();
    try {
      weld.select(SessionClient.class).get();
    } finally {
      weld.shutdown();
    }
  }

  @Test
  public void injectedRuleSessionDeploysAndIsRefused() throws Exception {
    assertRefused(CdiTest.class, "injectSession");
  }

  @Test
  public void injectedRuleSetIsRefused() throws Exception {
    assertRefused(CdiTest.class, "inject");
  }

  @Test
  public void jndiNameWithUriIsAConfigurationError() {
    final Client client = container.select(Client.class).get();
    // The failure appears only here, inside the lambda, because Instance.get resolves the bean
    // lazily.
    final Exception e = assertThrows(Exception.class, () -> client.jndiAndUri.get());
    Throwable t = e;
    // Stops at the first ConfigurationException or at the innermost cause; the assertion message
    // prints where the walk stopped.
    while (t.getCause() != null && !(t instanceof javax.rules.ConfigurationException)) {
      t = t.getCause();
    }
    assertTrue(String.valueOf(t), t instanceof javax.rules.ConfigurationException);
  }
}
