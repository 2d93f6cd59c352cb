/*
 * Binds MRulesMetrics to a SimpleMeterRegistry over a fresh MBean server. It checks that the
 * gauges mirror the rule-set MBean registered by the global strategy, whether the MBean is
 * registered before or after binding, and that close stops the binder from picking up MBeans
 * registered later. The recorder builder feeds the MBean two executions, one of them failed, and
 * one compilation; the gauges are read only after their cache has expired. setUp resets the shared
 * MBean and tearDown closes the binder.
 */
package com.dalnevan.mrules.extensions.monitoring.micrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnevan.mrules.jmx.MRuleExecutionSetManagementBean.JMXRecorderBuilder;
import com.dalnevan.mrules.jmx.MRulesJmxGlobalRegistrationStrategy;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MRulesMetrics against the engine's own rule-set MBean, registered by the global JMX strategy
 * (com.dalnevan.mrules:type=RuleSet) on a fresh MBean server and fed by the engine's recorder.
 * The global strategy names its MBean without reading the rule set's metadata, so none is passed.
 */
public class MRulesMetricsTest {

    private final MRulesJmxGlobalRegistrationStrategy strategy = new MRulesJmxGlobalRegistrationStrategy();
    private MBeanServer server;
    private MeterRegistry registry;
    private MRulesMetrics metrics;

    @Before
    public void setUp() {
        server = MBeanServerFactory.newMBeanServer();
        registry = new SimpleMeterRegistry();
        // One binder per test on the new server; each test decides when to bind it.
        metrics = new MRulesMetrics(server);
        // The strategy's MBean is one per JVM: start each test from zero.
        strategy.getMBean().getMXBean().reset();
    }

    @After
    public void tearDown() {
        // Closing after every test keeps a binder from following the server once its test is over,
        // even when an assertion failed.
        metrics.close();
    }

    private double gauge(String name) {
        return registry.get(name).tags("type", "RuleSet").gauge().value();
    }

    private void runTwoExecutionsOneFailed() {
        // The arguments are begin and end times: the first execution runs from 1,000,000 to
        // 3,500,000, the failed one from 4,000,000 to 5,000,000, and the compilation from 0 to
        // 7,000,000.
        JMXRecorderBuilder recorders = strategy.getJMXRecorderBuilder(null, false);
        recorders.beginExecution(null, 1_000_000L).success(3_500_000L);
        recorders.beginExecution(null, 4_000_000L).failure(5_000_000L);
        recorders.beginCompilation(null, 0L).success(7_000_000L);
    }

    private void assertGaugesFollowTheMBean() {
        assertEquals(0d, gauge("mrules.executions"), 0d);
        // Before any run the count is zero and the last time is -1, the value for nothing
        // recorded.
        assertEquals(-1d, gauge("mrules.executions.last.time"), 0d);

        runTwoExecutionsOneFailed();
        // The gauges read the MBean through a cache of one millisecond.
        long start = System.nanoTime();
        // Busy-waiting two milliseconds, twice the cache's span, makes the next reads fetch fresh
        // values.
        while (System.nanoTime() - start < 2_000_000L) {
            Thread.onSpinWait();
        }

        assertEquals(2d, gauge("mrules.executions"), 0d);
        assertEquals(1d, gauge("mrules.executions.failures"), 0d);
        // The total adds both executions: (3,500,000 − 1,000,000) + (5,000,000 − 4,000,000) =
        // 3,500,000. The last time is the failed run's 1,000,000.
        assertEquals(3_500_000d, gauge("mrules.executions.time"), 0d);
        assertEquals(1_000_000d, gauge("mrules.executions.last.time"), 0d);
        assertTrue(gauge("mrules.executions.last.date") > 0d);
        assertTrue(gauge("mrules.executions.last.failure.date") > 0d);
        assertEquals(1d, gauge("mrules.compilations"), 0d);
        assertEquals(7_000_000d, gauge("mrules.compilations.time"), 0d);
        assertEquals(0d, gauge("mrules.compilations.failures"), 0d);
        // -1 marks a date never set: no compilation failed.
        assertEquals(-1d, gauge("mrules.compilations.last.failure.date"), 0d);
        assertEquals(0d, gauge("mrules.optimizations"), 0d);
        assertEquals(-1d, gauge("mrules.optimizations.last.date"), 0d);
        // Pinning the full meter count, 18, makes an added or missing meter fail here.
        assertEquals(18, registry.getMeters().size());
    }

    @Test
    public void gaugesFollowAnMBeanRegisteredBeforeBinding() {
        assertTrue(strategy.register(null, server));
        metrics.bindTo(registry);

        assertGaugesFollowTheMBean();
    }

    @Test
    public void gaugesFollowAnMBeanRegisteredAfterBinding() {
        metrics.bindTo(registry);
        // Binding to a server without the MBean registers nothing yet; the meters appear when the
        // MBean is registered.
        assertTrue(registry.getMeters().isEmpty());
        assertTrue(strategy.register(null, server));

        assertGaugesFollowTheMBean();
    }

    @Test
    public void closeStopsFollowingNewMBeans() {
        metrics.bindTo(registry);
        // After close, registering the MBean adds no meters.
        metrics.close();
        assertTrue(strategy.register(null, server));

        assertTrue(registry.getMeters().isEmpty());
    }
}
