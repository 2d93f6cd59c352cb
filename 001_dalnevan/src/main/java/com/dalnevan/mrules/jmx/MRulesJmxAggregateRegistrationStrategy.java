/*
 * Fans each registration call out to a fixed array of strategies and combines their answers.
 * Queries stop at the first strategy reporting not registered. register and unregister call every
 * strategy and return true only if all of them did. Recorder builders are gathered one per
 * strategy, in array order, into a single aggregate builder. With an empty array, every boolean
 * method returns true.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import javax.management.MBeanServer;

/**
 * The Class MRulesJmxAggregateRegistrationStrategy.
 */
public class MRulesJmxAggregateRegistrationStrategy implements MRulesJmxRegistrationStrategy {

	/**
	 * Kept as passed in; its order fixes the order of calls and of the gathered builders.
	 */
	private final MRulesJmxRegistrationStrategy[] strategies;

	/**
	 * Instantiates a new m rules jmx aggregate registration strategy.
	 *
	 * @param strategies the strategies
	 */
	public MRulesJmxAggregateRegistrationStrategy(final MRulesJmxRegistrationStrategy... strategies) {
		this.strategies = strategies;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#getDefaultMBeanServer()
	 */
	@Override
	public MBeanServer getDefaultMBeanServer() {
		// Takes the server from the no-op strategy rather than from any wrapped strategy.
		return MRulesJmxNoopRegistrationStrategy.INSTANCE.getDefaultMBeanServer();
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#isRegistered(com.dalnevan.mrules.base.MRuleExecutionSetMetadata)
	 */
	@Override
	public boolean isRegistered(final MRuleExecutionSetMetadata metadata) {
		// Short-circuits: strategies after the first false are not asked.
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			if (!strategy.isRegistered(metadata)) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#isRegistered(com.dalnevan.mrules.base.MRuleExecutionSetMetadata, javax.management.MBeanServer)
	 */
	@Override
	public boolean isRegistered(final MRuleExecutionSetMetadata metadata, final MBeanServer server) {
		// Same first-false rule as above, checked against the given server.
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			if (!strategy.isRegistered(metadata, server)) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#register(com.dalnevan.mrules.base.MRuleExecutionSetMetadata)
	 */
	@Override
	public boolean register(final MRuleExecutionSetMetadata metadata) {
		boolean result = true;
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			// The non-short-circuiting &= means a failure in one strategy does not stop the rest
			// from registering; results true, false, true give false with all three called.
			result &= strategy.register(metadata);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#register(com.dalnevan.mrules.base.MRuleExecutionSetMetadata, javax.management.MBeanServer)
	 */
	@Override
	public boolean register(final MRuleExecutionSetMetadata metadata, final MBeanServer server) {
		boolean result = true;
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			// Same rule for the explicit server: every strategy registers, and any false makes the
			// result false.
			result &= strategy.register(metadata, server);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#unregister(com.dalnevan.mrules.base.MRuleExecutionSetMetadata)
	 */
	@Override
	public boolean unregister(final MRuleExecutionSetMetadata metadata) {
		boolean result = true;
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			// Each strategy unregisters even after an earlier one returned false.
			result &= strategy.unregister(metadata);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#unregister(com.dalnevan.mrules.base.MRuleExecutionSetMetadata, javax.management.MBeanServer)
	 */
	@Override
	public boolean unregister(final MRuleExecutionSetMetadata metadata, final MBeanServer server) {
		boolean result = true;
		for (MRulesJmxRegistrationStrategy strategy : strategies) {
			// As above, but every strategy is told which server to unregister from.
			result &= strategy.unregister(metadata, server);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.jmx.MRulesJmxRegistrationStrategy#getJMXRecorderBuilder(com.dalnevan.mrules.base.MRuleExecutionSetMetadata, boolean)
	 */
	@Override
	public MRuleExecutionSetManagementBean.JMXRecorderBuilder getJMXRecorderBuilder(final MRuleExecutionSetMetadata metadata, final boolean autoRegister) {
		// Builder i comes from strategy i, so each strategy applies autoRegister itself before the
		// aggregate is built.
		final MRuleExecutionSetManagementBean.JMXRecorderBuilder[] builders = new MRuleExecutionSetManagementBean.JMXRecorderBuilder[strategies.length];
		for (int i = 0; i < builders.length; i++) {
			builders[i] = strategies[i].getJMXRecorderBuilder(metadata, autoRegister);
		}
		return new MRuleExecutionSetManagementBean.JMXRecorderBuilderAggregate(builders);
	}

	/**
	 * Gets the strategies.
	 *
	 * @return the strategies
	 */
	public MRulesJmxRegistrationStrategy[] getStrategies() {
		// Returns a copy, so callers cannot replace entries in this aggregate's array.
		return strategies.clone();
	}

}
