/*
 * Builds per-call metrics for each RuleSet MBean found by the base class. For every MBean it
 * creates three ExtendedDistributionSummary instances and three failure counters (compile,
 * optimize, execute), then listens to that MBean's notifications. Each notification's duration is
 * scaled by convertionRatio and recorded in the summary for its phase, and unsuccessful ones also
 * bump that phase's counter. The listeners are removed through the base class's close hooks.
 */
package com.dalnevan.mrules.extensions.monitoring.micrometer;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.jmx.MRuleExecutionSetMXNotification;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class MRulesDetailedMetrics extends AbstractMRulesMetrics {

    private static final Log LOG = LogFactory.getLog(MRulesDetailedMetrics.class.getName());

    /**
     * Redeclares the base constants with identical values, so either class's constant yields the
     * same string.
     */
    public static final String JMX_DOMAIN = "com.dalnevan.mrules";
    public static final String METRIC_NAME_PREFIX = "mrules.";

    /**
     * Milliseconds, a buffer length of 6, a ten-minute expiry, extra gauges on, and the 50th, 90th
     * and 99th percentiles.
     */
    public static final ExtendedDistributionSummary.Parameters DEFAULT_SUMMARY_PARAMETERS = new ExtendedDistributionSummary.Parameters(
                TimeUnit.MILLISECONDS,
                6,
                // Ten minutes sliding window
                Duration.ofMinutes(10),
                true,
                0.5d,
                0.9d,
                0.99d);

    private final ExtendedDistributionSummary.Parameters parameters;

    public MRulesDetailedMetrics() {
        this(getDefaultMBeanServer(), DEFAULT_SUMMARY_PARAMETERS);
    }

    public MRulesDetailedMetrics(ExtendedDistributionSummary.Parameters parameters) {
        this(getDefaultMBeanServer(), parameters);
    }

    public MRulesDetailedMetrics(MBeanServer mBeanServer) {
        this(mBeanServer, DEFAULT_SUMMARY_PARAMETERS);
    }

    public MRulesDetailedMetrics(MBeanServer mBeanServer, ExtendedDistributionSummary.Parameters parameters) {
        // The parameters' time unit also sets the base conversion ratio, so recorded durations
        // match the unit named in the meter descriptions.
        super(mBeanServer, parameters.getTimeUnit());
        this.parameters = parameters;
    }

    @Override
    protected void perObject(MeterRegistry registry, ObjectName objectName) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Registering metrics for " + objectName);
        }

        // Every key property of the ObjectName becomes a tag, e.g. type=RuleSet,name=x gives the
        // tags type=RuleSet and name=x.
        Tags tags = Tags.of(objectName.getKeyPropertyList().entrySet().stream()
            .map(entry -> Tag.of(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList()));

        // All six meters get the same tags, so each MBean has its own series under shared metric
        // names.
        ExtendedDistributionSummary compilationsSummary = new ExtendedDistributionSummary(registry, parameters, "mrules.compilations", "RuleSet compilation performance distribution", tags);
        ExtendedDistributionSummary optimizationsSummary = new ExtendedDistributionSummary(registry, parameters, "mrules.optimizations", "RuleSet optimization performance distribution", tags);
        ExtendedDistributionSummary executionsSummary = new ExtendedDistributionSummary(registry, parameters, "mrules.executions", "RuleSet execution performance distribution", tags);

        // Errors counters
        Counter failedCompilationsCounter = Counter.builder("mrules.compilations.failures")
                .tags(tags)
                .description("RuleSet compilation failures")
                .register(registry);
        Counter failedOptimizationsCounter = Counter.builder("mrules.optimizations.failures")
                .tags(tags)
                .description("RuleSet optimization failures")
                .register(registry);
        Counter failedExecutionsCounter = Counter.builder("mrules.executions.failures")
                .tags(tags)
                .description("RuleSet execution failures")
                .register(registry);

        // Assumes every notification from this MBean is an MRuleExecutionSetMXNotification. With
        // milliseconds, the ratio is 1,000,000, so a duration of 3,000,000 records 3.0. A failed
        // call still has its duration recorded before the counter is incremented. Types other than
        // the three phase names are ignored.
        NotificationListener listener = (notification, handback) -> {
            MRuleExecutionSetMXNotification mnotif = (MRuleExecutionSetMXNotification) notification;
            double duration = ((double) mnotif.getDuration()) / convertionRatio;
            if (Phase.COMPILE.name().equals(mnotif.getType())) {
                compilationsSummary.record(duration);
                if (!mnotif.isSuccess()) {
                    failedCompilationsCounter.increment();
                }
            } else if (Phase.OPTIMIZE.name().equals(mnotif.getType())) {
                optimizationsSummary.record(duration);
                if (!mnotif.isSuccess()) {
                    failedOptimizationsCounter.increment();
                }
            } else if (Phase.EXECUTE.name().equals(mnotif.getType())) {
                executionsSummary.record(duration);
                if (!mnotif.isSuccess()) {
                    failedExecutionsCounter.increment();
                }
            }
        };
        // No filter, so every notification the MBean emits reaches the listener; the base class
        // stores its removal for close.
        registerListener(objectName, listener, null);

    }

}
