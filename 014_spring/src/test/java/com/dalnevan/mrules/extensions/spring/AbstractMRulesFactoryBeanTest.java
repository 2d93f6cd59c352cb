/*
 * Checks the parameter map that getParams builds from a factory bean's setters. An untouched bean
 * yields only four defaults, each setter fills its own key, and additional properties are applied
 * last, so they override a setter's value. A third test sets the naming factory through an
 * additional property to a proxy context that counts close calls. It checks that getJndi returns
 * the looked-up object and closes the context once.
 */
package com.dalnevan.mrules.extensions.spring;

import static org.junit.Assert.assertEquals;

import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.context.compile.CompilationLevel;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

/**
 * The creation parameters a factory bean hands to the engine.
 */
public class AbstractMRulesFactoryBeanTest {

    /**
     * These are the defaults of an unset bean: compilation level STANDARD, optimization on, hash
     * check on, no rule-set clone. Keys such as the URI are absent rather than empty.
     */
    private static Map<String, String> defaults() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(CustomProperties.configholder_compilation_level.getLabel(), "STANDARD");
        expected.put(CustomProperties.configholder_optimization_enabled.getLabel(), "true");
        expected.put(CustomProperties.ruleenginebuilder_checkhash.getLabel(), "true");
        expected.put(CustomProperties.ruleenginebuilder_clone.getLabel(), "false");
        return expected;
    }

    @Test
    public void unsetBeanGivesTheDefaultsOnly() {
        // No setter is called, so equality with exactly these four entries also proves that no
        // other key is present.
        assertEquals(defaults(), new MRuleSessionFactoryBean().getParams());
    }

    @Test
    public void everyPropertyHasItsKeyAndAdditionalPropertiesComeLast() {
        MRuleStatelessSessionFactoryBean bean = new MRuleStatelessSessionFactoryBean();
        bean.setUri("TEST");
        bean.setConfigHolderImpl("holder");
        bean.setFactoryImpl("factory");
        bean.setCompilationLevel(CompilationLevel.LIGHT);
        bean.setOptimizationEnabled(false);
        bean.setCacheEnabled("true");
        bean.setCheckHash(false);
        bean.setCloneRuleSet(true);
        bean.setXmlFile("rules.xml");
        // The custom key has no setter counterpart and passes through as given.
        bean.addProperty(new AbstractMRulesFactoryBean.AdditionalProperty("custom_key", "custom_value"));
        // This is the same key as setUri. Because additional properties come last, OVERRIDDEN
        // replaces TEST in the map.
        bean.addProperty(new AbstractMRulesFactoryBean.AdditionalProperty(
                CustomProperties.ruleengine_uri.getLabel(), "OVERRIDDEN"));

        Map<String, String> expected = new HashMap<String, String>();
        expected.put(CustomProperties.ruleengine_uri.getLabel(), "OVERRIDDEN");
        expected.put(CustomProperties.configholder_impl.getLabel(), "holder");
        expected.put(CustomProperties.configholder_factoryimpl.getLabel(), "factory");
        // The compilation level is written by its enum name, and the boolean setters give the
        // strings true and false.
        expected.put(CustomProperties.configholder_compilation_level.getLabel(), "LIGHT");
        expected.put(CustomProperties.configholder_optimization_enabled.getLabel(), "false");
        expected.put(CustomProperties.configholder_cache_enabled.getLabel(), "true");
        expected.put(CustomProperties.ruleenginebuilder_checkhash.getLabel(), "false");
        expected.put(CustomProperties.ruleenginebuilder_clone.getLabel(), "true");
        expected.put(CustomProperties.xmlconfigholder_xmlfile.getLabel(), "rules.xml");
        expected.put("custom_key", "custom_value");
        assertEquals(expected, bean.getParams());
    }

    /**
     * Static because the naming machinery creates CountingFactory itself from its class name, so
     * the count must be reachable without an instance.
     */
    static final AtomicInteger CLOSED = new AtomicInteger();

    /** A naming context that finds every name and counts its closings. */
    public static class CountingFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // A dynamic proxy answers every Context method. close counts and returns null, lookup
            // returns the name prefixed with "found ", and any other method returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if ("close".equals(method.getName())) {
                            CLOSED.incrementAndGet();
                            return null;
                        }
                        return "lookup".equals(method.getName()) ? "found " + args[0] : null;
                    });
        }
    }

    @Test
    public void theNamingContextIsClosedAfterTheLookup() throws Exception {
        MRuleSessionFactoryBean bean = new MRuleSessionFactoryBean();
        bean.setJndiName("rules/session");
        // Because getJndi returns "found rules/session", this property must reach the naming
        // environment that creates the context.
        bean.addProperty(new AbstractMRulesFactoryBean.AdditionalProperty(Context.INITIAL_CONTEXT_FACTORY,
                CountingFactory.class.getName()));
        // The counter is reset before the call because it is static and outlives earlier tests.
        CLOSED.set(0);
        assertEquals("found rules/session", bean.getJndi());
        // Exactly one close shows the context is closed after the lookup, not left open and not
        // closed twice.
        assertEquals(1, CLOSED.get());
    }
}
