package com.dalnevan.mrules.builder;

import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.GlobalCacheActivationResolver;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.factory.IRuleExecutionSetFactory;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;

import java.util.Map;

/*
 * Constraint1: mutable state, not threadsafe, maybe mutable once, could fail on null
 */
/**
 * Abstract implementation of a rule engine configuration holder.
 * The goal of a configuration holder is to build a rule execution set instance:
 * - Build a mrules rule execution set factory instance,
 * - Get the last updated rule execution set,
 * - ...
 */
public abstract class AbstractRuleEngineConfigHolder implements IRuleEngineConfigHolder {

	/** Rule execution set factory implementation. (Constraint1) */
	private String factoryimpl;

	/** Rule execution set compilation level. (Constraint1) */
	private CompilationLevel compilationLevel;
	
	/** Rule execution set optimization activation. (Constraint1) */
	private boolean optimizationEnabled=true;
	
	/** Cache resolution for activation of the built rule execution set. (Constraint1) */
	private ICacheActivationResolver cacheActivationResolver=MAddonsFinder.getCacheActivationResolver();

	
	/**
	 * Default Constructor.
	 */
	public AbstractRuleEngineConfigHolder() {
	}

	/**
	 * Constructor with parameters.
	 *
	 * @param parameters initialization parameters.
	 *
	 * @throws MConfigurationException
	 */
	public AbstractRuleEngineConfigHolder(final Map<String, String> parameters) throws MConfigurationException {
		super();
		init(parameters);
	}

	/**
	 * Initializer.
	 * Have to be overridden by children and called by the super instance.
	 *
	 * @param parameters initialization parameters.
	 *
	 * @throws MConfigurationException
	 *
	 */
	public void init(final Map<String, String> parameters) throws MConfigurationException {
		// The init method runs only once per instance, and a non-null factoryimpl marks it as
		// done. If init fails after factoryimpl is assigned (for example, the class is not found),
		// that instance cannot be initialized again.
		if (factoryimpl != null) {
			throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_INSTANCE_ALREADY_INITIALIZED,
					getClass().getName()));
		}
		// The parameters map must be non-null here. A missing factory implementation entry is
		// rejected just below.
		factoryimpl = parameters.get(CustomProperties.configholder_factoryimpl.getLabel());
		if (factoryimpl == null) {
			throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER, 
					CustomProperties.configholder_factoryimpl.getLabel(), getClass().getName()));
		}
		// The factory class name is resolved now, so a wrong name fails at init rather than at the
		// first getFactory call.
		try {
			// verify the class can be found
			MBeanUtils.forName(factoryimpl, true);
		} catch (final UtilsException e) {
			throw new MConfigurationException(e);
		}

		// The level defaults to STANDARD when the entry is absent or empty. Otherwise it must be
		// the exact, case-sensitive enum constant name. Any other value throws
		// IllegalArgumentException, which is not wrapped in MConfigurationException.
		compilationLevel = CompilationLevel.STANDARD;
		final String compilationLevelName = parameters.get(CustomProperties.configholder_compilation_level.getLabel());
		if (!StringUtils.isEmpty(compilationLevelName)) {
			compilationLevel = CompilationLevel.valueOf(compilationLevelName);
		}
		
		optimizationEnabled = true;
		final String optimizationValue = parameters.get(CustomProperties.configholder_optimization_enabled.getLabel());
		if (!StringUtils.isEmpty(optimizationValue)) {
			// Only "true", in any letter case, gives true, so "yes" or "1" turn optimization off.
			optimizationEnabled = Boolean.parseBoolean(optimizationValue);
		}
		
		// Without this entry, the resolver keeps the value set at construction by MAddonsFinder.
		final String cacheEnabled = parameters.get(CustomProperties.configholder_cache_enabled.getLabel());
		if (!StringUtils.isEmpty(cacheEnabled)) {
			cacheActivationResolver = new GlobalCacheActivationResolver(Boolean.parseBoolean(cacheEnabled));
		}

	}

	/**
	 * Gets the rule execution set factory (locally).
	 *
	 * @return the rule execution set factory instance.
	 *
	 * @throws MConfigurationException
	 */
	public IRuleExecutionSetFactory getFactory() throws MConfigurationException {
		try {
			// Each call creates a new factory instance and copies the current settings into it.
			final IRuleExecutionSetFactory factory = MBeanUtils.newInstance(factoryimpl,
					IRuleExecutionSetFactory.class);
			// initialize factory
			factory.setCompilationLevel(compilationLevel);
			factory.setOptimizationEnabled(optimizationEnabled);
			factory.setCacheActivationResolver(cacheActivationResolver);
			return factory;
		} catch (final UtilsException e) {
			throw new MConfigurationException(e);
		}
	}

}
