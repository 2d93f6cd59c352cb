/*
 * Supplies rule execution sets and rule sessions to CDI injection points qualified with
 * MRulesInject. Each producer reads that annotation from the injection point and uses checkParams
 * to reject a JNDI name mixed with local settings. It then either looks the object up by JNDI name
 * or turns the annotation into a string property map with getParams, which goes to MRulesBuilder
 * for a rule set or to the MRuleRuntime singleton for a session. The annotation's extra properties
 * are layered on last, both into that map and into the JNDI environment.
 */
package com.dalnevan.mrules.inject;

import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleSessionCreateException;
import com.dalnevan.mrules.exception.MRuleSessionTypeUnsupportedException;
import com.dalnevan.mrules.session.MRuleRuntime;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.enterprise.inject.Produces;
import javax.enterprise.inject.Typed;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Singleton;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rules.RuleRuntime;
import javax.rules.RuleSession;
import javax.rules.StatefulRuleSession;
import javax.rules.StatelessRuleSession;

@Singleton
public final class MRulesInjector
{
	@Produces
	@MRulesInject
	public static IMRuleExecutionSet createRuleSet(InjectionPoint ip) throws MConfigurationException
	{
		MRulesInject an = ip.getAnnotated().getAnnotation(MRulesInject.class);
		checkParams(an);
		IMRuleExecutionSet ruleSet;
		// An empty JNDI name selects local construction from the annotation. A non-empty one means
		// the object is fetched by lookup, and the annotation's other settings except its extra
		// properties are not read.
		if(StringUtils.isEmpty(an.jndiName()))
		{
			MRulesBuilder builder = new MRulesBuilder(getParams(an));
			ruleSet = builder.getRuleExecutionSetInstance();
		}
		else
		{
			ruleSet = (IMRuleExecutionSet)getJndi(an);
		}
		return ruleSet;
	}
	
	@Produces
	@MRulesInject
	@Typed(StatelessRuleSession.class)
	public static StatelessRuleSession createStatelessRuleSession(InjectionPoint ip)
		throws MRuleSessionTypeUnsupportedException, MRuleSessionCreateException, MConfigurationException
	{
		MRulesInject an = ip.getAnnotated().getAnnotation(MRulesInject.class);
		checkParams(an);
		StatelessRuleSession session;
		if(StringUtils.isEmpty(an.jndiName()))
		{
			Map<String, String> params = getParams(an);
			// Written after getParams, so this stateless type replaces any session-type value
			// supplied through the annotation's extra properties.
			params.put(CustomProperties.ruleengine_session_type.getLabel(),
				Integer.toString(RuleRuntime.STATELESS_SESSION_TYPE));
			session = (StatelessRuleSession)MRuleRuntime.getInstance().createRuleSession(params);
		}
		else
		{
			session = (StatelessRuleSession)getJndi(an);
		}
		return session;
	}
	
	@Produces
	@MRulesInject
	@Typed(StatefulRuleSession.class)
	public static StatefulRuleSession createStatefullRuleSession(InjectionPoint ip)
		throws MRuleSessionTypeUnsupportedException, MRuleSessionCreateException, MConfigurationException
	{
		MRulesInject an = ip.getAnnotated().getAnnotation(MRulesInject.class);
		checkParams(an);
		StatefulRuleSession session;
		if(StringUtils.isEmpty(an.jndiName()))
		{
			Map<String, String> params = getParams(an);
			params.put(CustomProperties.ruleengine_session_type.getLabel(),
				Integer.toString(RuleRuntime.STATEFUL_SESSION_TYPE));
			session = (StatefulRuleSession)MRuleRuntime.getInstance().createRuleSession(params);
		}
		else
		{
			session = (StatefulRuleSession)getJndi(an);
		}
		return session;
	}
	
	@Produces
	@MRulesInject
	public static RuleSession createRuleSession(InjectionPoint ip)
		throws MRuleSessionTypeUnsupportedException, MRuleSessionCreateException, MConfigurationException
	{
		MRulesInject an = ip.getAnnotated().getAnnotation(MRulesInject.class);
		checkParams(an);
		RuleSession session;
		if(StringUtils.isEmpty(an.jndiName()))
		{
			Map<String, String> params = getParams(an);
			// -1 marks an unset session type, and the key is then left as getParams produced it,
			// present only if an extra property supplied it. A set value overrides such a
			// property.
			if(an.sessionType() != -1)
			{
				params.put(CustomProperties.ruleengine_session_type.getLabel(),
					Integer.toString(an.sessionType()));
			}
			session = MRuleRuntime.getInstance().createRuleSession(params);
		}
		else
		{
			session = (RuleSession)getJndi(an);
		}
		return session;
	}
	
	/**
	 * A JNDI name combined with a uri, config holder, factory, XML file or a session type other
	 * than -1 is rejected. Compilation level, the boolean flags and the cache setting are not
	 * checked, and the JNDI path does not read them.
	 */
	private static void checkParams(MRulesInject annotation) throws MConfigurationException
	{
		// jndi and others params not compatible
		if(!StringUtils.isEmpty(annotation.jndiName()) &&
			(!StringUtils.isEmpty(annotation.uri()) ||
			!StringUtils.isEmpty(annotation.configHolderImpl()) ||
			!StringUtils.isEmpty(annotation.factoryImpl()) ||
			!StringUtils.isEmpty(annotation.xmlFile()) ||
			annotation.sessionType() != -1))
		{
			throw new MConfigurationException(
				new MessageInfo(MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS));
		}
	}
	
	/**
	 * The annotation's extra properties become the InitialContext environment. Any naming failure,
	 * in construction or in lookup, is reported as an MConfigurationException carrying the JNDI
	 * name.
	 */
	private static Object getJndi(MRulesInject annotation) throws MConfigurationException
	{
		Object obj;
		InitialContext jndi = null;
		try
		{
			jndi = new InitialContext(
				getAdditionalProperties(annotation, new Hashtable<String, String>()));
			obj = jndi.lookup(annotation.jndiName());
		}
		catch(NamingException ex)
		{
			throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_CDI_JNDI_NOT_FOUND,
				annotation.jndiName()));
		}
		finally
		{
			// Null when the InitialContext constructor threw; otherwise the context is closed
			// whether the lookup succeeded or failed.
			if(jndi != null)
			{
				try
				{
					jndi.close();
				}
				catch(NamingException ex)
				{
					// A failure to close cannot change the lookup result.
				}
			}
		}
		return obj;
	}
	
	/**
	 * uri, config holder, factory, cache setting and XML file are written only when non-empty.
	 * Compilation level (as its enum name) and the optimization, hash check and clone flags (as
	 * "true" or "false") are always written. Extra properties are applied last, so one whose key
	 * equals a label above replaces that value.
	 */
	private static Map<String, String> getParams(MRulesInject annotation)
	{
		Map<String, String> map = new HashMap<String, String>();
		if(!StringUtils.isEmpty(annotation.uri()))
			map.put(CustomProperties.ruleengine_uri.getLabel(), annotation.uri());
		if(!StringUtils.isEmpty(annotation.configHolderImpl()))
			map.put(CustomProperties.configholder_impl.getLabel(), annotation.configHolderImpl());
		if(!StringUtils.isEmpty(annotation.factoryImpl()))
			map.put(CustomProperties.configholder_factoryimpl.getLabel(), annotation.factoryImpl());
		map.put(CustomProperties.configholder_compilation_level.getLabel(),
			annotation.compilationLevel().name());
		map.put(CustomProperties.configholder_optimization_enabled.getLabel(), Boolean
			.toString(annotation.optimizationEnabled()));
		if(!StringUtils.isEmpty(annotation.cacheEnabled()))
			map.put(CustomProperties.configholder_cache_enabled.getLabel(), annotation
				.cacheEnabled());
		map.put(CustomProperties.ruleenginebuilder_checkhash.getLabel(), Boolean.toString(annotation
			.checkHash()));
		map.put(CustomProperties.ruleenginebuilder_clone.getLabel(), Boolean.toString(annotation
			.cloneRuleSet()));
		if(!StringUtils.isEmpty(annotation.xmlFile()))
			map.put(CustomProperties.xmlconfigholder_xmlfile.getLabel(), annotation.xmlFile());
		return getAdditionalProperties(annotation, map);
	}
	
	/**
	 * Generic so one loop can fill both the Hashtable used as a JNDI environment and the HashMap
	 * used for building, returning the caller's own map. Properties are put in array order, so
	 * with a duplicate key the later entry wins.
	 */
	private static <C extends Map<String, String>> C getAdditionalProperties(MRulesInject annotation,
		C props)
	{
		for(int i = 0; i < annotation.properties().length; i++)
		{
			props.put(annotation.properties()[i].property(), annotation.properties()[i].value());
		}
		return props;
	}
}
