/*
 * Resolves a JNDI Reference into either a rule session or a rule execution set. Each address of
 * the reference with non-null content is copied into a string map keyed by its type. When that map
 * holds the session-type property it goes to the rule runtime to create a session; otherwise it
 * configures an MRulesBuilder. The three rule exceptions are logged and rethrown as
 * NamingException, and a non-Reference argument yields null.
 */
package com.dalnevan.mrules.jndi;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleSessionCreateException;
import com.dalnevan.mrules.exception.MRuleSessionTypeUnsupportedException;
import com.dalnevan.mrules.session.MRuleServiceProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * A JNDI factory that transforms a reference into an IMruleExecutionSet
 * instance or, when a session type is given, into a rule session.
 */
public class MRulesFactory implements ObjectFactory {

	private static final Log LOG = LogFactory.getLog(MRulesFactory.class.getName());

	/** {@inheritDoc} */
	@Override
	public Object getObjectInstance(final Object object, final Name name, final Context nameCtx,
			final Hashtable<?, ?> environment) throws NamingException {

		if (object instanceof Reference) {
			Reference ref = (Reference) object;
			// The guard skips building the multi-line message when debug output is off.
			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Accessing JNDI MRulesFactory with : {");
				sb.append("\n\tReference: ").append(ref);
				sb.append("\n\tName: ").append(name);
				sb.append("\n\tNameCtx: ").append(nameCtx);
				sb.append("\n\tEnvironment: ").append(environment);
				sb.append("\n}");
				LOG.debug(sb.toString());
			}

			Map<String, String> hashMap = new HashMap<String, String>();
			Enumeration<RefAddr> all = ref.getAll();
			while (all.hasMoreElements()) {
				RefAddr refAddr = all.nextElement();
				// Addresses with null content are skipped. For two addresses of the same type, the
				// later one replaces the earlier, so "uri=a" then "uri=b" leaves "b".
				if (refAddr.getContent() != null) {
					hashMap.put(refAddr.getType(), refAddr.getContent().toString());
				}
			}

			try {
				// Only the key's presence decides the branch, whatever its value.
				if (hashMap.containsKey(CustomProperties.ruleengine_session_type.getLabel())) {
					return new MRuleServiceProvider().getRuleRuntime().createRuleSession(hashMap);
				}
				MRulesBuilder builder;
				builder = new MRulesBuilder(hashMap);
				return builder.getRuleExecutionSetInstance();
			} catch (MRuleSessionTypeUnsupportedException e) {
				LOG.error(e.getMessage(), e);
				// The NamingException carries only the message, not the cause, so the stack trace
				// survives only in the log line above.
				throw new NamingException(e.getMessage());
			} catch (MRuleSessionCreateException e) {
				LOG.error(e.getMessage(), e);
				throw new NamingException(e.getMessage());
			} catch (MConfigurationException e) {
				LOG.error(e.getMessage(), e);
				throw new NamingException(e.getMessage());
			}
		} else if (LOG.isWarnEnabled()) {
			// Only a warning is logged, and control falls through to the null return below.
			LOG.warn(
					new StringBuilder().append("Accessing JNDI MRulesFactory with no invalid Reference. Reference is: ")
							.append(object).toString());
		}

		return null;
	}
}
