/*
 * Gives JMX registration strategies a default MBeanServer and routes the overloads that take no
 * server to it. Subclasses supply the ObjectName for a ruleset and the registration test, and
 * unregister is built on those two.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public abstract class AbstractMRulesJmxRegistrationStrategy implements
	MRulesJmxRegistrationStrategy
{
	private static final Log LOG = LogFactory
		.getLog(AbstractMRulesJmxRegistrationStrategy.class.getName());
	
	@Override
	public MBeanServer getDefaultMBeanServer()
	{
		// findMBeanServer(null) returns the servers created through MBeanServerFactory in this
		// JVM. The first one is used, and the platform server only when the list is empty.
		List<MBeanServer> mbeanServers = MBeanServerFactory
			.findMBeanServer(null);
		return mbeanServers.isEmpty() ? ManagementFactory.getPlatformMBeanServer()
			: mbeanServers.get(0);
	}
	
	@Override
	public boolean isRegistered(MRuleExecutionSetMetadata metadata)
	{
		return isRegistered(metadata, getDefaultMBeanServer());
	}
	
	@Override
	public boolean isRegistered(MRuleExecutionSetMetadata metadata,
		MBeanServer server)
	{
		return isRegistered(getObjectName(metadata), server);
	}
	
	@Override
	public boolean register(MRuleExecutionSetMetadata metadata)
	{
		return register(metadata, getDefaultMBeanServer());
	}
	
	@Override
	public boolean unregister(MRuleExecutionSetMetadata metadata)
	{
		return unregister(metadata, getDefaultMBeanServer());
	}
	
	@Override
	public boolean unregister(MRuleExecutionSetMetadata metadata,
		MBeanServer server)
	{
		// Checked before locking so the lock is skipped when nothing is registered, then rechecked
		// inside it so two callers on this instance do not both unregister; the second sees it
		// gone and returns true. false comes only from a failed unregisterMBean, after logging.
		if(isRegistered(metadata, server))
		{
			synchronized(this)
			{
				if(isRegistered(metadata, server))
				{
					try
					{
						server.unregisterMBean(getObjectName(metadata));
					}
					catch(Exception ex)
					{
						LOG.error("An error occured while unregistering ruleset from MBean server", ex);
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}
	
	protected abstract ObjectName getObjectName(
		MRuleExecutionSetMetadata metadata);
	
	protected abstract boolean isRegistered(ObjectName name, MBeanServer server);
}
