package com.dalnevan.mrules.extensions.monitoring.micrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The time-window gauges of an ExtendedDistributionSummary, fed by TimeWindowStats on the system
 * clock: a window of two seconds in two slices of one second, wide against the scheduler's
 * delays.
 */
public class ExtendedDistributionSummaryTest {

    private static final String NAME = "mrules.test";

    private MeterRegistry registry;
    private ExtendedDistributionSummary summary;

    @Before
    public void setUp() {
        registry = new SimpleMeterRegistry();
        summary = new ExtendedDistributionSummary(registry,
                new ExtendedDistributionSummary.Parameters(TimeUnit.MILLISECONDS, 2, Duration.ofSeconds(2), true, 0.5d),
                NAME, "test", Tags.of("type", "RuleSet"));
    }

    private double gauge(String suffix) {
        return registry.get(NAME + suffix).tags("type", "RuleSet").gauge().value();
    }

    @Test
    public void withoutSamplesTheWindowIsEmpty() {
        assertEquals(0d, gauge("_count_on_tw"), 0d);
        assertEquals(0d, gauge("_sum_on_tw"), 0d);
        assertEquals(0d, gauge("_frequency"), 0d);
        assertTrue(Double.isNaN(gauge("_mean_on_tw")));
        assertTrue(Double.isNaN(gauge("_min")));
        assertTrue(Double.isNaN(gauge("_last_value")));
        assertTrue(Double.isNaN(gauge("_last_age")));
    }

    @Test
    public void samplesAreCountedInTheWindow() {
        summary.record(4d);
        summary.record(1.5d);
        summary.record(2.5d);

        assertEquals(3d, gauge("_count_on_tw"), 0d);
        assertEquals(8d, gauge("_sum_on_tw"), 1e-9);
        assertEquals(8d / 3, gauge("_mean_on_tw"), 1e-9);
        assertEquals(1.5d, gauge("_min"), 0d);
        assertEquals(2.5d, gauge("_last_value"), 0d);
        assertTrue(gauge("_last_age") >= 0d && gauge("_last_age") < 0.5d);
        // Three samples over at most the half second elapsed: more than six per second.
        assertTrue(String.valueOf(gauge("_frequency")), gauge("_frequency") > 6d);
        assertEquals(3L, registry.get(NAME).summary().count());
    }

    @Test
    public void samplesLeaveTheWindowAsItRotates() throws InterruptedException {
        summary.record(3d);
        // One slice later the sample is still in the window...
        Thread.sleep(1200);
        summary.record(5d);
        assertEquals(2d, gauge("_count_on_tw"), 0d);
        assertEquals(3d, gauge("_min"), 0d);

        // ...and leaves it when the ring has turned past its slice, while the later one stays.
        Thread.sleep(1200);
        assertEquals(1d, gauge("_count_on_tw"), 0d);
        assertEquals(5d, gauge("_sum_on_tw"), 0d);
        assertEquals(5d, gauge("_min"), 0d);

        Thread.sleep(2200);
        assertEquals(0d, gauge("_count_on_tw"), 0d);
        assertEquals(0d, gauge("_frequency"), 0d);
        assertTrue(Double.isNaN(gauge("_mean_on_tw")));
        assertTrue(Double.isNaN(gauge("_min")));
        // The last sample is kept with its growing age.
        assertEquals(5d, gauge("_last_value"), 0d);
        assertTrue(gauge("_last_age") >= 2.2d);
    }
}
