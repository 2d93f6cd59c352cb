/*
 * Registers one Micrometer metrics bean for the rule engine, choosing simple or detailed
 * statistics from the simple-mrules-stats property, which defaults to false.
 */
package com.dalnevan.mrules.extensions.spring.autoconfigure;

import com.dalnevan.mrules.extensions.monitoring.micrometer.AbstractMRulesMetrics;
import com.dalnevan.mrules.extensions.monitoring.micrometer.ExtendedDistributionSummary;
import com.dalnevan.mrules.extensions.monitoring.micrometer.MRulesDetailedMetrics;
import com.dalnevan.mrules.extensions.monitoring.micrometer.MRulesMetrics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MRulesMonitoringAutoConfiguration {

    @Bean
    public AbstractMRulesMetrics mrulesMetrics(@Value("${simple-mrules-stats:false}") boolean simpleStats,
                                               @Autowired(required = false) final ExtendedDistributionSummary.Parameters parameters) {
        // Simple statistics take precedence, so any parameters bean is ignored here.
        if (simpleStats) {
            return new MRulesMetrics();
        }

        // Parameters is null when no such bean exists, because its injection is not required;
        // detailed metrics then use their no-argument constructor.
        if (parameters == null) {
            return new MRulesDetailedMetrics();
        }

        return new MRulesDetailedMetrics(parameters);
    }
}
