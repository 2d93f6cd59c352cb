package com.dalnevan.mrules.extensions.spring;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.StringUtils;

/**
 * This class is devised to allow one to define a {@code IMRuleExecutionSet} within a Spring configuration.
 * <p>
 * This {@code FactoryBean} builds a new {@code IMRuleExecutionSet} from the configured parameters,
 * or returns the one bound to {@link #getJndiName()} when it is set.
 *
 * @see AbstractMRulesFactoryBean
 */
public class MRulesFactoryBean extends AbstractMRulesFactoryBean<IMRuleExecutionSet> {

    private static final Log LOG = LogFactory.getLog(MRulesFactoryBean.class);

    /**
     * Creates a new {@code IMRuleExecutionSet} with the parameters from {@link #getParams()},
     * or returns the one bound to the {@link #getJndiName()} parameter when it is set.
     *
     * @return the {@code IMRuleExecutionSet} for this factory
     * @throws MConfigurationException when the {@code IMRuleExecutionSet} cannot be built
     *                                 or retrieved from JNDI
     */
    @Override
    public IMRuleExecutionSet getObject() throws MConfigurationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Building rule engine.");
            logParameters();
        }

        // Runs before the JNDI branch, so invalid parameters fail even when a JNDI name is set.
        checkParams();

        // use JNDI
        if (!StringUtils.isEmpty(getJndiName())) {
            // A bound object that is not an IMRuleExecutionSet fails with a ClassCastException,
            // not an MConfigurationException.
            return (IMRuleExecutionSet) getJndi();
        }

        // Nothing here caches the result, so each call builds a new execution set.
        return new MRulesBuilder(getParams()).getRuleExecutionSetInstance();
    }

    /**
     * Returns {@code IMRuleExecutionSet}
     *
     * @return {@code IMRuleExecutionSet.class}
     */
    public Class<?> getObjectType() {
        return IMRuleExecutionSet.class;
    }

}
