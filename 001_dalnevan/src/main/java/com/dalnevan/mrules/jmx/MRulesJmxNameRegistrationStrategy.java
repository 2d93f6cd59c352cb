/*
 * Gives each rule set its own management bean under an object name built from the rule set's name,
 * so several rule sets appear separately in JMX. Two static maps hold the state: MBEANS maps an
 * object name to its bean, and REGISTRATIONS maps it to the servers that hold it.
 * registerEventually creates the bean on first need, registers it and records the server, all
 * under the REGISTRATIONS lock, which unregister also takes. A bean is dropped from MBEANS once no
 * server holds it any more.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.MessageInfo;

import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MRulesJmxNameRegistrationStrategy extends
		AbstractMRulesJmxRegistrationStrategy {

	private static final Log LOG = LogFactory
			.getLog(MRulesJmxNameRegistrationStrategy.class.getName());
	/**
	 * One bean per object name, shared by every server where that name is registered.
	 */
	private static final ConcurrentHashMap<ObjectName, MRuleExecutionSetManagementBean> MBEANS = new ConcurrentHashMap<ObjectName, MRuleExecutionSetManagementBean>();
	/**
	 * The outer key is the object name and the inner key is the server; the Boolean only marks
	 * presence.
	 */
	private static final ConcurrentHashMap<ObjectName, ConcurrentHashMap<MBeanServer, Boolean>> REGISTRATIONS = new ConcurrentHashMap<ObjectName, ConcurrentHashMap<MBeanServer, Boolean>>();

	private static final String DEFAULT_OBJECT_NAME_VALUE = "com.dalnevan.mrules:type=RuleSet,name=";

	@Override
	protected ObjectName getObjectName(MRuleExecutionSetMetadata metadata) {
		// For a rule set named orders this yields com.dalnevan.mrules:type=RuleSet,name=orders. If
		// the name is not a legal ObjectName value, the constructor throws and the error is
		// rethrown as an internal runtime error.
		try {
			return new ObjectName(DEFAULT_OBJECT_NAME_VALUE
					+ metadata.getName());
		} catch (Exception e) {
			throw new MRuleInternalRuntimeException(new MessageInfo(
					MRulesMessages.MRE_JMX_INCOMPATIBLE_NAME), e);
		}
	}

	@Override
	protected boolean isRegistered(ObjectName mbeanName, MBeanServer server) {
		ConcurrentHashMap<MBeanServer, Boolean> map;
		// A name counts as registered only if it has a server map and that map contains this
		// server.
		if ((map = REGISTRATIONS.get(mbeanName)) != null
				&& map.get(server) != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean register(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		return registerEventually(server, getObjectName(metadata));
	}

	@Override
	public boolean unregister(MRuleExecutionSetMetadata metadata,
			MBeanServer server) {
		// The whole unregistration holds the lock of registerEventually, so a registration never
		// sees a server entry whose bean is already gone from the server.
		synchronized (REGISTRATIONS) {
			if (super.unregister(metadata, server)) {
				ObjectName objectName = getObjectName(metadata);
				ConcurrentHashMap<MBeanServer, Boolean> map;
				if ((map = REGISTRATIONS.get(objectName)) != null) {
					map.remove(server);
					// Once the last server is gone the bean is forgotten, so a later registration
					// builds a fresh one.
					if (map.isEmpty()) {
						MBEANS.remove(objectName);
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns null when no bean exists for this rule set's name.
	 */
	public MRuleExecutionSetManagementBean getMBean(
			MRuleExecutionSetMetadata metadata) {
		ObjectName objectName = getObjectName(metadata);
		return MBEANS.get(objectName);
	}

	@Override
	public MRuleExecutionSetManagementBean.JMXRecorderBuilder getJMXRecorderBuilder(
			MRuleExecutionSetMetadata metadata, boolean autoRegister) {
		ObjectName objectName = getObjectName(metadata);
		MRuleExecutionSetManagementBean bean;
		// With no bean, the rule set is not registered anywhere; registration on the default
		// server is tried only when autoRegister is set.
		if ((bean = MBEANS.get(objectName)) == null) {
			if (!(autoRegister && registerEventually(getDefaultMBeanServer(),
					objectName))) {
				return MRuleExecutionSetManagementBeanNoopImpl.NOOP_JMX_RECORDER_BUILDER;
			} else {
				// After a successful registration the bean is normally present, but a concurrent
				// unregister may have dropped it again.
				bean = MBEANS.get(objectName);
				if (bean == null) {
					return MRuleExecutionSetManagementBeanNoopImpl.NOOP_JMX_RECORDER_BUILDER;
				}
			}
		}
		return bean.getJMXRecorderBuilder();
	}

	private boolean registerEventually(MBeanServer server, ObjectName mbeanName) {
		// The unlocked test is cheap. The second test sits under the lock that unregister also
		// holds, so two threads cannot both register the same name in one server.
		if (!isRegistered(mbeanName, server)) {
			synchronized (REGISTRATIONS) {
				if (!isRegistered(mbeanName, server)) {
					try {
						MRuleExecutionSetManagementBean bean;
						// Reuses a bean already created for this name, so a rule set registered in
						// a second server exposes the same instance.
						if ((bean = MBEANS.get(mbeanName)) == null) {
							bean = new MRuleExecutionSetManagementBeanImpl();
							MBEANS.put(mbeanName, bean);
						}

						server.registerMBean(
								new MRulesEmitterMBean(
										bean.getMXBean(),
										MRuleExecutionSetManagementBean.MRuleExecutionSetMxBean.class,
										bean.getNotificationEmitter()),
								mbeanName);

						// The server is recorded only after registerMBean succeeds, so after a
						// failed registration isRegistered stays false and a later call retries.
						ConcurrentHashMap<MBeanServer, Boolean> map;
						if ((map = REGISTRATIONS.get(mbeanName)) == null) {
							map = new ConcurrentHashMap<MBeanServer, Boolean>();
							REGISTRATIONS.put(mbeanName, map);
						}
						map.put(server, Boolean.TRUE);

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

}
