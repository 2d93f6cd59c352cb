/*
 * Records each value into a Micrometer DistributionSummary that publishes percentiles over an
 * expiring buffer. It also registers a gauge reading the summary's mean. When extra metrics are
 * on, every value is also fed to a TimeWindowStats, and several more gauges read from it. record
 * is the only entry point after construction, and all meters share the caller's name prefix and
 * tags.
 */
package com.dalnevan.mrules.extensions.monitoring.micrometer;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ExtendedDistributionSummary {

    private final DistributionSummary summary;
    private final TimeWindowStats stats;

    /**
     * Immutable settings shared by every summary built from it; the same instance can configure
     * many summaries.
     */
    public static class Parameters {
        private final TimeUnit timeUnit;
        private final int bufferLength;
        private final Duration rotateFrequency;
        private final boolean activateExtraMetrics;
        private final double[] percentiles;

        public Parameters(TimeUnit timeUnit, int bufferLength, Duration rotateFrequency, boolean activateExtraMetrics, double... percentiles) {
            this.timeUnit = timeUnit;
            this.bufferLength = bufferLength;
            this.rotateFrequency = rotateFrequency;
            this.activateExtraMetrics = activateExtraMetrics;
            this.percentiles = percentiles;
        }

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        public int getBufferLength() {
            return bufferLength;
        }

        public Duration getRotateFrequency() {
            return rotateFrequency;
        }

        public boolean isActivateExtraMetrics() {
            return activateExtraMetrics;
        }

        /**
         * Returns a copy so that callers altering the array do not change what later summaries
         * publish.
         */
        public double[] getPercentiles() {
            return  percentiles.clone();
        }
    }

    public ExtendedDistributionSummary(MeterRegistry registry, Parameters parameters, String metricsName, String description, Iterable<Tag> tags) {
        // The unit is appended only when present, e.g. "RuleSet execution performance distribution
        // - timeunit is MILLISECONDS".
        String descriptionWithTimeUnit = description;
        if (parameters.getTimeUnit() != null) {
            descriptionWithTimeUnit = description + " - timeunit is " + parameters.getTimeUnit();
        }
        // Based quantile computing
        summary = DistributionSummary.builder(metricsName)
                .tags(tags)
                .publishPercentiles(parameters.getPercentiles())
                .distributionStatisticBufferLength(parameters.getBufferLength())
                .distributionStatisticExpiry(parameters.getRotateFrequency())
                .description(descriptionWithTimeUnit)
                .register(registry);

        // Read at each scrape; the summary's mean is its total divided by its count.
        Gauge.builder(metricsName + "_mean", () -> summary.mean())
                .tags(tags)
                .description(descriptionWithTimeUnit)
                .register(registry);

        if (parameters.isActivateExtraMetrics()) {
            // The window length is passed in milliseconds, and the buffer length is reused from
            // the summary settings.
            stats = new TimeWindowStats(Clock.SYSTEM, parameters.getRotateFrequency().toMillis(), parameters.getBufferLength());
            // A negative age is shown as NaN rather than a number; otherwise milliseconds become
            // seconds, e.g. 2500 gives 2.5.
            Gauge.builder(metricsName + "_last_age", () -> {
                        long lastAge = stats.lastAge();
                        if (lastAge < 0) {
                            return Double.NaN;
                        } else {
                            return (double) lastAge / 1000.0;
                        }
                    })
                    .tags(tags)
                    .description(description + " - number of seconds since last sample")
                    .register(registry);
            Gauge.builder(metricsName + "_last_value", () -> stats.lastValue())
                    .tags(tags)
                    .description(description + " - last recorded sample")
                    .register(registry);
            Gauge.builder(metricsName + "_min", () -> stats.min())
                    .tags(tags)
                    .description(descriptionWithTimeUnit)
                    .register(registry);
            // Multiplying by 1000 turns the per-millisecond rate into the per-second rate the
            // description names, e.g. 0.002 gives 2.0.
            Gauge.builder(metricsName + "_frequency", () -> 1000.0 * stats.freq())
                    .tags(tags)
                    .description(description + " - mean number of samples by seconds")
                    .register(registry);
            // The "_on_tw" gauges read TimeWindowStats, not the Micrometer summary.
            Gauge.builder(metricsName + "_mean_on_tw", () -> stats.mean())
                    .tags(tags)
                    .description(descriptionWithTimeUnit)
                    .register(registry);
            Gauge.builder(metricsName + "_sum_on_tw", () -> stats.sum())
                    .tags(tags)
                    .description(descriptionWithTimeUnit)
                    .register(registry);
            Gauge.builder(metricsName + "_count_on_tw", () -> stats.count())
                    .tags(tags)
                    .description(description)
                    .register(registry);
        } else {
            // With stats null, record feeds only the summary and no extra gauges exist.
            stats = null;
        }
    }

    /**
     * The value should already be in the configured time unit, as both sinks store it unchanged.
     */
    public void record(double value) {
        summary.record(value);
        if (stats != null) {
            stats.record(value);
        }
    }

}
