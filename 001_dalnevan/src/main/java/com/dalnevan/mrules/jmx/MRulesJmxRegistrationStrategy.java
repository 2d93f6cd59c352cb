/*
 * Contract for exposing a rule set's management bean through JMX: checking, adding and removing
 * its registration in the default MBean server or in a given one, and obtaining the builder for
 * the recorders that feed the bean.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import javax.management.MBeanServer;

public interface MRulesJmxRegistrationStrategy {
	
	MBeanServer getDefaultMBeanServer();
	
	boolean isRegistered(MRuleExecutionSetMetadata metadata);

	boolean isRegistered(MRuleExecutionSetMetadata metadata, MBeanServer server);
	
	boolean register(MRuleExecutionSetMetadata metadata);

	boolean register(MRuleExecutionSetMetadata metadata, MBeanServer server);

	boolean unregister(MRuleExecutionSetMetadata metadata);

	boolean unregister(MRuleExecutionSetMetadata metadata, MBeanServer server);

	/**
	 * When autoRegister is set, the name and global implementations may register the rule set
	 * before answering.
	 */
	MRuleExecutionSetManagementBean.JMXRecorderBuilder getJMXRecorderBuilder(MRuleExecutionSetMetadata metadata, boolean autoRegister);
}
