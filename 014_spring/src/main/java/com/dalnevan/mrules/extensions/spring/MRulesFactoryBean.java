/*
 * Produces a rule execution set rather than a session. After checkParams passes, it either looks
 * the set up under the JNDI name or builds one with MRulesBuilder from the parameter map.
 */
package com.dalnevan.mrules.extensions.spring;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMruleExecutionSet;
import com.dalnevan.util.StringUtils;

public class MRulesFactoryBean extends AbstractMRulesFactoryBean<IMruleExecutionSet> {

	private static final Log LOG = LogFactory.getLog(MRulesFactoryBean.class);

    /**
     * {@inheritDoc}
     */
	@Override
	public IMruleExecutionSet getObject() throws MConfigurationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Building rule engine.");
			logParameters();
		}

		checkParams();
		if (!StringUtils.isEmpty(getJndiName())) {
			return (IMruleExecutionSet) getJndi();
		}
        // Because isSingleton is false, Spring calls this on every request, and each call builds a
        // new builder and parameter map.
        return new MRulesBuilder(getParams()).getRuleExecutionSetInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getObjectType() {
		return IMruleExecutionSet.class;
	}

}
