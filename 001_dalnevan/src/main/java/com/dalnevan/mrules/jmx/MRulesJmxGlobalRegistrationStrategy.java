/*
 * Shares one management bean across all rule sets under a single fixed object name, and records in
 * a static map each MBean server that holds it. register wraps that bean in an MRulesEmitterMBean
 * and places it in a server at most once. unregister drops the server's entry once the inherited
 * removal succeeds. getJMXRecorderBuilder hands out the shared bean's builder as soon as any
 * server holds it.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MRulesJmxGlobalRegistrationStrategy extends
		AbstractMRulesJmxRegistrationStrategy {
	private static final Log LOG = LogFactory
			.getLog(MRulesJmxGlobalRegistrationStrategy.class.getName());
	/**
	 * There is a single static bean, so every rule set's data goes to the same instance whatever
	 * metadata is passed.
	 */
	private static final MRuleExecutionSetManagementBeanImpl MBEAN = new MRuleExecutionSetManagementBeanImpl();

	/**
	 * Keys are the servers that already hold the bean; the Boolean only marks presence.
	 */
	private static final ConcurrentHashMap<MBeanServer, Boolean> REGISTRATIONS = new ConcurrentHashMap<MBeanServer, Boolean>();

	public static final String DEFAULT_OBJECT_NAME_VALUE = "com.dalnevan.mrules:type=RuleSet";

	public static final ObjectName DEFAULT_OBJECT_NAME;

	static {
		try {
			DEFAULT_OBJECT_NAME = new ObjectName(DEFAULT_OBJECT_NAME_VALUE);
		} catch (Exception e) {
			// A malformed constant name stops class loading rather than failing at the first
			// registration.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	protected ObjectName getObjectName(MRuleExecutionSetMetadata metadata) {
		// use only one MBean about all RuleSet Management
		return DEFAULT_OBJECT_NAME;
	}

	@Override
	protected boolean isRegistered(ObjectName mbeanName, MBeanServer server) {
		// The name argument is ignored: with one fixed name, the presence of the server alone
		// decides.
		if (REGISTRATIONS.get(server) != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean register(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		// Double-checked: the unlocked test skips the class lock once the server is registered,
		// and the second test under the lock stops two threads from registering the same name in
		// one server.
		if (!isRegistered(metadata, server)) {
			synchronized (MRulesJmxGlobalRegistrationStrategy.class) {
				if (!isRegistered(metadata, server)) {
					try {
						server.registerMBean(new MRulesEmitterMBean(MBEAN
								.getMXBean(),
								MRuleExecutionSetManagementBean.MRuleExecutionSetMxBean.class,
								MBEAN.getNotificationEmitter()),
								DEFAULT_OBJECT_NAME);
						REGISTRATIONS.put(server, Boolean.TRUE);
					} catch (Exception e) {
						LOG.error(
								"An error occured while registering ruleset in MBean server",
								e);
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean unregister(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		if (super.unregister(metadata, server)) {
			REGISTRATIONS.remove(server);
			return true;
		}
		return false;
	}

	@Override
	public MRuleExecutionSetManagementBean.JMXRecorderBuilder getJMXRecorderBuilder(
			MRuleExecutionSetMetadata metadata, boolean autoRegister) {
		// Falls back to the noop builder only when no server holds the bean and auto-registration
		// is off or fails. Once any server has it, the shared builder is returned whichever server
		// that is.
		if (REGISTRATIONS.isEmpty()
				&& !(autoRegister && register(metadata))) {
			return MRuleExecutionSetManagementBeanNoopImpl.NOOP_JMX_RECORDER_BUILDER;
		}
		return MBEAN.getJMXRecorderBuilder();
	}

	public MRuleExecutionSetManagementBean getMBean() {
		return MBEAN;
	}

}
