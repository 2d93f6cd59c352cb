package com.dalnevan.mrules.builder;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.util.Map;

/**
 * This implementation of IRuleEngineConfigHolder is used when only a factory is
 * required.
 * 
 */
public class GenericRuleEngineConfigHolder extends AbstractRuleEngineConfigHolder {

    /**
     * Instantiates a new generic rule engine config holder.
     */
    public GenericRuleEngineConfigHolder() {
        super();
    }

    /**
     * Instantiates a new generic rule engine config holder.
     * 
     * @param parameters
     *            the parameters
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    public GenericRuleEngineConfigHolder(Map<String, String> parameters) throws MConfigurationException {
        super(parameters);
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.builder.IRuleEngineConfigHolder#getConfigHash()
     */
    @Override
    public String getConfigHash() throws MConfigurationException {
        // Only getFactory is meant to be used on this holder. MRulesBuilder falls back to it only
        // in createRuleExecutionSet, which never asks for a hash or a build.
        throw new UnsupportedOperationException("Not implemented: GenericRuleEngineConfigHolder is used "
                + "to retrieve factory.");
    }

    /* (non-Javadoc)
     * @see com.dalnevan.mrules.builder.IRuleEngineConfigHolder#build()
     */
    @Override
    public IMRuleExecutionSet build() throws MConfigurationException {
        // getRuleExecutionSetInstance never falls back to this class, so reaching here means
        // configholder_impl named it explicitly.
        throw new UnsupportedOperationException("Not implemented: GenericRuleEngineConfigHolder is used "
                + "to retrieve factory.");
    }

}
