/*
 * Keeps rule sets out of JMX: nothing is registered, register and unregister report success,
 * isRegistered is always false, and recorders come from the noop builder. The class holds no
 * state, so the single shared INSTANCE can serve every caller.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MRulesJmxNoopRegistrationStrategy extends
		AbstractMRulesJmxRegistrationStrategy {

	public static final MRulesJmxNoopRegistrationStrategy INSTANCE = new MRulesJmxNoopRegistrationStrategy();

	@Override
	protected ObjectName getObjectName(MRuleExecutionSetMetadata metadata) {
		// No object name is needed because nothing is ever registered.
		return null;
	}

	@Override
	protected boolean isRegistered(ObjectName mbeanName, MBeanServer server) {
		return false;
	}

	@Override
	public boolean register(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		return true;
	}

	@Override
	public boolean unregister(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		return true;
	}

	@Override
	public MRuleExecutionSetManagementBean.JMXRecorderBuilder getJMXRecorderBuilder(
			MRuleExecutionSetMetadata metadata, boolean autoRegister) {
		return MRuleExecutionSetManagementBeanNoopImpl.NOOP_JMX_RECORDER_BUILDER;
	}
}
