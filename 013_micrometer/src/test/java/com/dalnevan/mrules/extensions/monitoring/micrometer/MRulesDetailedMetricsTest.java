package com.dalnevan.mrules.extensions.monitoring.micrometer;

import static com.dalnevan.mrules.Refusal.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnevan.mrules.jmx.MRulesJmxGlobalRegistrationStrategy;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.Test;

/**
 * MRulesDetailedMetrics against the engine's own rule-set MBean, registered by the global JMX
 * strategy on a fresh MBean server. The binder listens on the MBean; the notifications it would
 * then receive carry the rule set's metadata, a licence-checked class, and removing its listener
 * on close reaches the engine's licence-checked MBeanUtils.
 */
public class MRulesDetailedMetricsTest {

    private final MRulesJmxGlobalRegistrationStrategy strategy = new MRulesJmxGlobalRegistrationStrategy();

    private static void assertMetersOfTheRuleSet(MeterRegistry registry) {
        for (String phase : new String[] {"compilations", "optimizations", "executions"}) {
            assertEquals(0L, registry.get("mrules." + phase).tags("type", "RuleSet").summary().count());
            assertEquals(0d, registry.get("mrules." + phase + ".failures").tags("type", "RuleSet").counter().count(), 0d);
            assertEquals(0d, registry.get("mrules." + phase + "_count_on_tw").tags("type", "RuleSet").gauge().value(), 0d);
        }
    }

    @Test
    public void bindingFollowsTheRuleSetMBeansAndCloseIsRefused() {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        MeterRegistry registry = new SimpleMeterRegistry();
        MRulesDetailedMetrics metrics = new MRulesDetailedMetrics(server);

        metrics.bindTo(registry);
        assertTrue(registry.getMeters().isEmpty());
        assertTrue(strategy.register(null, server));
        assertMetersOfTheRuleSet(registry);

        assertRefused(metrics::close);
    }

    @Test
    public void bindingPicksUpARuleSetMBeanAlreadyRegistered() {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        MeterRegistry registry = new SimpleMeterRegistry();
        assertTrue(strategy.register(null, server));

        new MRulesDetailedMetrics(server).bindTo(registry);

        assertMetersOfTheRuleSet(registry);
    }
}
