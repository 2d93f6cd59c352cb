/*
 * Starts a non-web Spring Boot application and reads the class of the bean named mrulesMetrics,
 * once without properties and once with simple-mrules-stats=true; each call builds and closes its
 * own context.
 */
package com.dalnevan.mrules.extensions.spring.autoconfigure;

import static org.junit.Assert.assertEquals;

import com.dalnevan.mrules.extensions.monitoring.micrometer.AbstractMRulesMetrics;
import com.dalnevan.mrules.extensions.monitoring.micrometer.MRulesDetailedMetrics;
import com.dalnevan.mrules.extensions.monitoring.micrometer.MRulesMetrics;

import org.junit.Test;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A Spring Boot application with 015 on its class path and no bean of its own gets mrulesMetrics
 * from the auto-configuration.
 */
public class MRulesMonitoringAutoConfigurationTest {

    /**
     * Declares no beans, so every bean in the context comes from auto-configuration.
     */
    @EnableAutoConfiguration
    static class Application {
    }

    private static Class<?> metricsType(String... properties) {
        // Closing the context before returning is harmless, since only the Class object is kept.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .properties(properties)
                .run()) {
            // Lookup by name and abstract type fails if the bean is missing or not a metrics
            // subclass.
            return context.getBean("mrulesMetrics", AbstractMRulesMetrics.class).getClass();
        }
    }

    @Test
    public void detailedMetricsByDefault() {
        assertEquals(MRulesDetailedMetrics.class, metricsType());
    }

    @Test
    public void simpleMetricsWhenSimpleStatsIsTrue() {
        // Each property is a "key=value" string.
        assertEquals(MRulesMetrics.class, metricsType("simple-mrules-stats=true"));
    }
}
