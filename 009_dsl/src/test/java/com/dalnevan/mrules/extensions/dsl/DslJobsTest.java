/*
 * Checks that both ways of reading rule text end in the engine's refusal: a direct read through
 * NativeLanguageFactory, and building an MrlRuleEngineConfigHolder from a parameter map. Each path
 * sits in its own public static method. assertRefused receives the test class and that method's
 * name, so the refusal is checked on that call alone.
 */
package com.dalnevan.mrules.extensions.dsl;

import static com.dalnevan.mrules.Refusal.assertRefused;

import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.extensions.dsl.builder.MrlCustomProperties;
import com.dalnevan.mrules.extensions.dsl.builder.MrlRuleEngineConfigHolder;
import com.dalnevan.mrules.extensions.dsl.factory.NativeLanguageFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Rule sets as text, from each start: both reach the licence-checked engine before reading.
 */
public class DslJobsTest {

  public static void readWithFactory() throws Exception {
    new NativeLanguageFactory().read(new StringReader(""));
  }

  public static void buildConfigHolder() throws Exception {
    final Map<String, String> parameters = new HashMap<>();
    // The factory-implementation key names NativeLanguageFactory and the MRL-file key names
    // rules.mrl, so the holder's constructor goes through the same factory as the direct read.
    parameters.put(CustomProperties.configholder_factoryimpl.getLabel(), NativeLanguageFactory.class.getName());
    parameters.put(MrlCustomProperties.mrlconfigholder_mrlfile.getLabel(), "rules.mrl");
    new MrlRuleEngineConfigHolder(parameters);
  }

  @Test
  public void factoryIsRefused() throws Exception {
    assertRefused(DslJobsTest.class, "readWithFactory");
  }

  @Test
  public void configHolderIsRefused() throws Exception {
    assertRefused(DslJobsTest.class, "buildConfigHolder");
  }
}
