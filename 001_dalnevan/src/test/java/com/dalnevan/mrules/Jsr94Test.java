/*
 * Checks the engine through the JSR-94 entry points. loadProvider loads the provider class by name
 * and looks it up in RuleServiceProviderManager under its URI. The tests then check the provider's
 * type, that its runtime is one shared object, that an unknown session type is rejected with the
 * engine's own message, and that sessions and rule sets end in the licence refusal. The three
 * public static jobs each call loadProvider themselves, because Refusal runs them in a fresh class
 * loader where the @BeforeClass setup never ran.
 */
package com.dalnevan.mrules;

import static com.dalnevan.mrules.Refusal.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder;
import com.dalnevan.mrules.session.MRuleServiceProvider;
import com.dalnevan.util.MessageInfo;

import java.io.StringReader;
import java.util.Map;

import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.RuleSessionTypeUnsupportedException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine as a JSR-94 caller uses it: the provider registers itself when its class loads.
 */
public class Jsr94Test {

  /**
   * The same parameters feed both session jobs and the rule set job, so the three jobs differ only
   * in what they ask of the provider.
   */
  private static final Map<String, String> PARAMS = EngineJobsTest.params(XmlRuleEngineConfigHolder.class.getName());

  private static RuleServiceProvider provider;

  @BeforeClass
  public static void loadProvider() throws Exception {
    // Loading the class is what registers the provider, so the lookup below depends on this line
    // running first.
    Class.forName("com.dalnevan.mrules.session.MRuleServiceProvider");
    provider = RuleServiceProviderManager.getRuleServiceProvider("com.dalnevan.mrules");
  }

  @Test
  public void providerRegistersItselfUnderItsUri() throws Exception {
    assertEquals(MRuleServiceProvider.class, provider.getClass());
    // Two calls return the same object, so the provider keeps one runtime rather than building one
    // per call.
    assertSame(provider.getRuleRuntime(), provider.getRuleRuntime());
  }

  /**
   * Invoked by Refusal in its own class loader, it is expected to throw, with the refusal
   * somewhere in the cause chain.
   */
  public static void openStatelessSession() throws Exception {
    loadProvider();
    provider.getRuleRuntime().createRuleSession("jsr94/rules", PARAMS, RuleRuntime.STATELESS_SESSION_TYPE);
  }

  public static void openStatefulSession() throws Exception {
    loadProvider();
    provider.getRuleRuntime().createRuleSession("jsr94/rules", PARAMS, RuleRuntime.STATEFUL_SESSION_TYPE);
  }

  public static void createRuleSet() throws Exception {
    loadProvider();
    provider.getRuleAdministrator().getLocalRuleExecutionSetProvider(PARAMS).createRuleExecutionSet(new StringReader("<ruleset/>"), PARAMS);
  }

  @Test
  public void sessionsAndRuleSetsAreRefused() throws Exception {
    assertRefused(Jsr94Test.class, "openStatelessSession");
    assertRefused(Jsr94Test.class, "openStatefulSession");
    assertRefused(Jsr94Test.class, "createRuleSet");
  }

  @Test
  public void unknownSessionTypeIsUnsupported() throws Exception {
    // 7 matches neither session type constant; the expected text is built from the same code and
    // argument, so the test does not hard-code the wording.
    final RuleSessionTypeUnsupportedException e = assertThrows(RuleSessionTypeUnsupportedException.class,
        () -> provider.getRuleRuntime().createRuleSession("jsr94/rules", null, 7));
    assertEquals(new MessageInfo(MRulesMessages.MRE_UNSUPPORTED_SESSION_TYPE, 7).getMessage(), e.getMessage());
  }
}
