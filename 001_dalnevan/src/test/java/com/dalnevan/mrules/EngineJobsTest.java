/*
 * Starts each of the engine's jobs from its own entry point: the builder with each config holder,
 * both XML factories, the serialization factory, an execution context, JMX registration and a JNDI
 * lookup. Each job is a public static method handed to assertRefused by name, so the method names
 * must match those strings. The other tests check errors raised outside that refusal: a builder
 * call without a URI, parameter maps left unchanged by createRuleExecutionSet, and an unknown
 * session type in a lookup. Both builder jobs and lookup start from params.
 */
package com.dalnevan.mrules;

import static com.dalnevan.mrules.Refusal.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.builder.GenericRuleEngineConfigHolder;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleExecutionSetCreateException;
import com.dalnevan.mrules.factory.ser.SerializationFactory;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.factory.xml.SimpleXMLFactory;
import com.dalnevan.mrules.jmx.MRulesJmxGlobalRegistrationStrategy;
import com.dalnevan.mrules.jndi.MRulesFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MessageInfo;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.Test;

/**
 * The engine's jobs, each from its own start. Without a licence each ends in the refusal.
 */
public class EngineJobsTest {

  /**
   * Returns a new map on each call, so callers may add to it freely. The URI is "test/" plus the
   * holder class name, which gives the two builder jobs distinct URIs. The factory is always
   * RichXMLFactory reading rules.xml.
   */
  static Map<String, String> params(String holder) {
    final Map<String, String> params = new HashMap<String, String>();
    params.put(CustomProperties.ruleengine_uri.getLabel(), "test/" + holder);
    params.put(CustomProperties.configholder_impl.getLabel(), holder);
    params.put(CustomProperties.configholder_factoryimpl.getLabel(), RichXMLFactory.class.getName());
    params.put(CustomProperties.xmlconfigholder_xmlfile.getLabel(), "rules.xml");
    return params;
  }

  public static void buildWithXmlHolder() throws Exception {
    new MRulesBuilder().getRuleExecutionSetInstance(params(XmlRuleEngineConfigHolder.class.getName()));
  }

  public static void buildWithGenericHolder() throws Exception {
    new MRulesBuilder().getRuleExecutionSetInstance(params(GenericRuleEngineConfigHolder.class.getName()));
  }

  @Test
  public void builderIsRefusedForEachConfigHolder() throws Exception {
    // Both holders are checked in one test, so a failure on the XML holder keeps the generic one
    // from being checked.
    assertRefused(EngineJobsTest.class, "buildWithXmlHolder");
    assertRefused(EngineJobsTest.class, "buildWithGenericHolder");
  }

  @Test
  public void builderWithoutUriNamesTheMissingParameter() {
    // The expected text is rebuilt from the same MessageInfo key and arguments, so the test
    // follows the message template rather than a literal string.
    final MConfigurationException e = assertThrows(MConfigurationException.class,
        () -> new MRulesBuilder().getRuleExecutionSetInstance(new HashMap<String, String>()));
    assertEquals(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER, CustomProperties.ruleengine_uri.getLabel(),
        MRulesBuilder.class.getName()).getMessage(), e.getMessage());
  }

  @Test
  public void builderByUriLeavesParameterMapsUntouched() {
    final Map<String, String> defaults = new HashMap<String, String>();
    // A builder given defaults is called with a null map. Then a default builder is called with
    // its own empty map. Both calls must throw, and each map must still be empty afterwards.
    assertThrows(MRuleExecutionSetCreateException.class, () -> new MRulesBuilder(defaults).createRuleExecutionSet("uri1", null));
    assertEquals(new HashMap<String, String>(), defaults);
    final Map<String, String> own = new HashMap<String, String>();
    assertThrows(MRuleExecutionSetCreateException.class, () -> new MRulesBuilder().createRuleExecutionSet("uri2", own));
    assertEquals(new HashMap<String, String>(), own);
  }

  public static void readSimpleXml() throws Exception {
    new SimpleXMLFactory().read(new ByteArrayInputStream("<ruleset/>".getBytes()));
  }

  public static void readRichXml() throws Exception {
    new RichXMLFactory().read(new ByteArrayInputStream("<ruleset/>".getBytes()));
  }

  @Test
  public void xmlFactoriesAreRefused() throws Exception {
    assertRefused(EngineJobsTest.class, "readSimpleXml");
    assertRefused(EngineJobsTest.class, "readRichXml");
  }

  public static void readBinary() throws Exception {
    // Reads an empty byte array.
    new SerializationFactory().read(new ByteArrayInputStream(new byte[0]));
  }

  @Test
  public void serializationFactoryIsRefused() throws Exception {
    assertRefused(EngineJobsTest.class, "readBinary");
  }

  public static void execute() {
    // Constructing the context is the whole job; no rule is run.
    new MExecutionContext<Object>();
  }

  @Test
  public void executionContextIsRefused() throws Exception {
    assertRefused(EngineJobsTest.class, "execute");
  }

  public static void registerMBean() throws Exception {
    new MRulesJmxGlobalRegistrationStrategy().register(new MRuleExecutionSetMetadata());
  }

  @Test
  public void jmxRegistrationIsRefused() throws Exception {
    assertRefused(EngineJobsTest.class, "registerMBean");
  }

  private static Object lookup(String key, String value) throws Exception {
    // No factory location is given, so NamingManager loads MRulesFactory by its class name.
    final Reference reference = new Reference(IMRuleExecutionSet.class.getName(), MRulesFactory.class.getName(), null);
    // Each builder parameter becomes a StringRefAddr keyed by its label, and the caller's extra
    // pair is added last.
    for (final Map.Entry<String, String> param : params(XmlRuleEngineConfigHolder.class.getName()).entrySet()) {
      reference.add(new StringRefAddr(param.getKey(), param.getValue()));
    }
    reference.add(new StringRefAddr(key, value));
    // Passes no name or context, so the factory receives only the reference and an empty
    // environment.
    return NamingManager.getObjectInstance(reference, null, null, new Hashtable<Object, Object>());
  }

  public static void lookupRuleSet() throws Exception {
    lookup(CustomProperties.configholder_compilation_level.getLabel(), "STANDARD");
  }

  @Test
  public void jndiLookupIsRefused() throws Exception {
    assertRefused(EngineJobsTest.class, "lookupRuleSet");
  }

  @Test
  public void jndiLookupOfAnUnknownSessionTypeFails() {
    // "BOTH" is not a supported session type. The check uses contains, so text around the
    // MRE_UNSUPPORTED_SESSION_TYPE message does not fail it.
    final NamingException e = assertThrows(NamingException.class, () -> lookup(CustomProperties.ruleengine_session_type.getLabel(), "BOTH"));
    assertTrue(e.getMessage(), e.getMessage().contains(new MessageInfo(MRulesMessages.MRE_UNSUPPORTED_SESSION_TYPE, "BOTH").getMessage()));
  }
}
