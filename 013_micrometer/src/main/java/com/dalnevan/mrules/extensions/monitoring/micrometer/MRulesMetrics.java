/*
 * Publishes cumulative statistics read from each RuleSet MBean's attributes instead of listening
 * to per-call notifications. For each MBean the base class hands over, perObject registers
 * eighteen gauges, six for each of compilation, optimization and execution. Each gauge reads one
 * attribute from a shared MBeanResultCache. The cache fetches all eighteen attributes in one
 * getAttributes call and reuses the result for one millisecond, so a scrape that reads all the
 * gauges normally costs one JMX round trip per MBean.
 */
package com.dalnevan.mrules.extensions.monitoring.micrometer;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MRulesMetrics extends AbstractMRulesMetrics {

    private static final Log LOG = LogFactory.getLog(MRulesMetrics.class.getName());

    /**
     * Redeclares the base constants with identical values.
     */
    public static final String JMX_DOMAIN = "com.dalnevan.mrules";
    public static final String METRIC_NAME_PREFIX = "mrules.";

    /**
     * Implicitly calls the base no-argument constructor: the default MBean server and
     * milliseconds.
     */
    public MRulesMetrics() {
    }

    public MRulesMetrics(TimeUnit timeUnit) {
        super(timeUnit);
    }

    public MRulesMetrics(MBeanServer mBeanServer) {
        super(mBeanServer);
    }

    public MRulesMetrics(MBeanServer mBeanServer, TimeUnit timeUnit) {
        super(mBeanServer, timeUnit);
    }

    @Override
    protected void perObject(MeterRegistry registry, ObjectName objectName) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Registering metrics for " + objectName);
        }

        // Each key property of the ObjectName becomes a tag, so every RuleSet MBean gets its own
        // series.
        Tags tags = Tags.of(objectName.getKeyPropertyList().entrySet().stream()
                .map(entry -> Tag.of(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList()));

        // One cache per MBean, captured by all eighteen gauge suppliers below.
        MBeanResultCache cache = new MBeanResultCache(objectName);

        // COMPILATION
        Gauge.builder("mrules.compilations", () -> cache.get().get("TotalCompilationCount"))
                .tags(tags)
                .description("RuleSet compilation total")
                .register(registry);
        Gauge.builder("mrules.compilations.failures", () -> cache.get().get("TotalFailedCompilationCount"))
                .tags(tags)
                .description("RuleSet compilation failures")
                .register(registry);
        Gauge.builder("mrules.compilations.time", () -> cache.get().get("TotalCompilationTime"))
                .tags(tags)
                .description("RuleSet compilation total time")
                .register(registry);
        Gauge.builder("mrules.compilations.last.time", () -> cache.get().get("LastCompilationTime"))
                .tags(tags)
                .description("RuleSet last compilation time")
                .register(registry);
        Gauge.builder("mrules.compilations.last.date", () -> cache.get().get("LastCompilationDate"))
                .tags(tags)
                .description("RuleSet last compilation date")
                .register(registry);
        Gauge.builder("mrules.compilations.last.failure.date", () -> cache.get().get("LastFailedCompilationDate"))
                .tags(tags)
                .description("RuleSet last failed compilation date")
                .register(registry);

        // OPTIMIZATION
        Gauge.builder("mrules.optimizations", () -> cache.get().get("TotalOptimizationCount"))
                .tags(tags)
                .description("RuleSet optimization total")
                .register(registry);
        Gauge.builder("mrules.optimizations.failures", () -> cache.get().get("TotalFailedOptimizationCount"))
                .tags(tags)
                .description("RuleSet optimization failures")
                .register(registry);
        Gauge.builder("mrules.optimizations.time", () -> cache.get().get("TotalOptimizationTime"))
                .tags(tags)
                .description("RuleSet optimization total time")
                .register(registry);
        Gauge.builder("mrules.optimizations.last.time", () -> cache.get().get("LastOptimizationTime"))
                .tags(tags)
                .description("RuleSet last optimization time")
                .register(registry);
        Gauge.builder("mrules.optimizations.last.date", () -> cache.get().get("LastOptimizationDate"))
                .tags(tags)
                .description("RuleSet last optimization date")
                .register(registry);
        Gauge.builder("mrules.optimizations.last.failure.date", () -> cache.get().get("LastFailedOptimizationDate"))
                .tags(tags)
                .description("RuleSet last failed optimization date")
                .register(registry);

        // EXECUTION
        Gauge.builder("mrules.executions", () -> cache.get().get("TotalExecutionCount"))
                .tags(tags)
                .description("RuleSet execution total")
                .register(registry);
        Gauge.builder("mrules.executions.failures", () -> cache.get().get("TotalFailedExecutionCount"))
                .tags(tags)
                .description("RuleSet execution failures")
                .register(registry);
        Gauge.builder("mrules.executions.time", () -> cache.get().get("TotalExecutionTime"))
                .tags(tags)
                .description("RuleSet execution total time")
                .register(registry);
        Gauge.builder("mrules.executions.last.time", () -> cache.get().get("LastExecutionTime"))
                .tags(tags)
                .description("RuleSet last execution time")
                .register(registry);
        Gauge.builder("mrules.executions.last.date", () -> cache.get().get("LastExecutionDate"))
                .tags(tags)
                .description("RuleSet last execution date")
                .register(registry);
        Gauge.builder("mrules.executions.last.failure.date", () -> cache.get().get("LastFailedExecutionDate"))
                .tags(tags)
                .description("RuleSet last failed execution date")
                .register(registry);
    }

    /**
     * Inner class, so it queries through the outer mBeanServer. It uses double-checked locking.
     * The volatile fields let the unlocked fast path see the latest map, and the re-check under
     * the lock makes concurrent callers that find the data stale trigger only one fetch.
     */
    private final class MBeanResultCache {
        private final ObjectName objectName;
        private volatile long lastRefresh = -1;
        private volatile Map<String, Number> cached = null;

        MBeanResultCache(ObjectName objectName) {
            this.objectName = objectName;
        }

        public Map<String, Number> get() {
            // Data counts as stale once the last fetch is more than 1,000,000 ns (1 ms) old. For
            // example, with a refresh at 5,000,000, a call at 5,400,000 returns the cached map,
            // and a call at 6,200,000 refetches because 5,000,000 < 5,200,000.
            if (lastRefresh < System.nanoTime() - 1_000_000) {
                synchronized (this) {
                    if (lastRefresh < System.nanoTime() - 1_000_000) {
                        try {
                            // getAttributes returns an AttributeList that holds only the
                            // attributes it could read, so any other name is missing from the map
                            // and its gauge's lookup returns null. Each element is cast to
                            // Attribute and keyed by name, with its value cast to Number,
                            // including the date attributes.
                            cached = mBeanServer.getAttributes(objectName, new String[]{
                                    "TotalCompilationCount",
                                    "TotalFailedCompilationCount",
                                    "TotalCompilationTime",
                                    "LastCompilationTime",
                                    "LastCompilationDate",
                                    "LastFailedCompilationDate",

                                    "TotalOptimizationCount",
                                    "TotalFailedOptimizationCount",
                                    "TotalOptimizationTime",
                                    "LastOptimizationTime",
                                    "LastOptimizationDate",
                                    "LastFailedOptimizationDate",

                                    "TotalExecutionCount",
                                    "TotalFailedExecutionCount",
                                    "TotalExecutionTime",
                                    "LastExecutionTime",
                                    "LastExecutionDate",
                                    "LastFailedExecutionDate",
                            }).stream().collect(Collectors.toMap(
                                    x -> ((Attribute) x).getName(),
                                    x -> (Number) ((Attribute) x).getValue()
                            ));
                        } catch (InstanceNotFoundException | ReflectionException e) {
                            // A missing MBean or a reflection failure is logged and leaves an
                            // empty map, so every gauge's lookup returns null until the next
                            // refresh.
                            LOG.error("Error while scraping MRules statistics on object " + objectName, e);
                            cached = Collections.emptyMap();
                        }
                        // Written after cached, so a thread that sees the new volatile timestamp
                        // and skips the fetch also sees the map stored before it.
                        lastRefresh = System.nanoTime();
                    }
                }
            }
            // The same map instance is handed to all eighteen gauges until the next refresh; the
            // callers only read from it.
            return cached;
        }
    }
}
