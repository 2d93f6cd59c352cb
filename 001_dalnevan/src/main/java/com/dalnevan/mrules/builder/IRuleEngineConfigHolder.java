package com.dalnevan.mrules.builder;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.factory.IRuleExecutionSetFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.util.Map;

/**
 * Interface to get configuration informations to build a rule engine.
 * 
 */
public interface IRuleEngineConfigHolder {

    /**
     * Initialize with parameters.
     * 
     * @param parameters
     *            the parameters
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    void init(Map<String, String> parameters) throws MConfigurationException;

    /**
     * Gets a hash for configuration (for factory and source).
     * 
     * @return the config hash
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    String getConfigHash() throws MConfigurationException;

    /**
     * Gets a factory instance.
     * 
     * @return the factory
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    IRuleExecutionSetFactory getFactory() throws MConfigurationException;

    /**
     * Builds the rule execution set.
     * 
     * @return the i m rule execution set
     * 
     * @throws MConfigurationException
     *             the m configuration exception
     */
    IMRuleExecutionSet build() throws MConfigurationException;

}
