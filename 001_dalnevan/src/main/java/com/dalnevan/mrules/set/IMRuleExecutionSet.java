package com.dalnevan.mrules.set;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.util.MBeanUtils;

import javax.rules.ObjectFilter;
import javax.rules.admin.RuleExecutionSet;

/**
 * <p>
 * JSR94 RuleExecutionSet interface override.
 * 
 */
@PersistantProperties(
		properties = { @PersistantProperty(property = "contextFactory"), @PersistantProperty(property = "defaultObjectFilter"),
				@PersistantProperty(property = "cacheEnabled", defaultValue = "true") })
public interface IMRuleExecutionSet extends IExecutable, RuleExecutionSet {

	/** {@inheritDoc} */
	IExecutionResult execute(IExecutionContext context) throws MExecutionException;

	/** Indicate whether the ExecutionSet is effectively compiled and can be fired */
	boolean isCompiled();

	/** Checks if the cache option is globally enabled. */
	boolean isCacheEnabled();

	/**
	 * Sets the option to use cache among the different rules applications.
	 * @param cacheEnabled true to enable cache
	 */
	void setCacheEnabled(boolean cacheEnabled);

	/** Provides a {@link ObjectFilter} instance based on the {@code defaultObjectFilter} property, or null instead. If not null, an internal cache is used for further calls. */
	ObjectFilter getDefaultObjectFilterInstance() throws MRuleInternalException;

	/** Provides the metadata ({@code properties} and various IDs) for this execution set */
	MRuleExecutionSetMetadata getMetadata();

	/** Provides the URI identified for this ExecutionSet to be loaded by its Management */
	String getUri();

	/** Modifies the URI identifier for this ExecutionSet */
	void setUri(String uri);

	/** Provides the Context Factory of the ExecutionSet. */
	IContextFactory getContextFactory();

	/** Sets the Context Factory. */
	void setContextFactory(IContextFactory contextFactory);

	/**
	 * Method used as a factory clone.
	 */
	IMRuleExecutionSet clone();

	/** Provides the number of uniquely identified distinct cache-able Addons */
	int getInternalDistinctAddonCacheCount();

	/**
	 * <p>
	 * Provides all imports defined in scripts context for this ExecutionSet.
	 * 
	 * <p>
	 * <strong>Do not use it !!!</strong>
	 * 
	 * @return a holder that caracterizes imports
	 */
	MBeanUtils.ImportHolder getImports();

	/**
	 * <p>
	 * Generates all imports defined in scripts context for this ExecutionSet.
	 * 
	 * <p>
	 * <strong>Do not use it !!!</strong>
	 * 
	 * @return a holder that caracterizes imports
	 */
	MBeanUtils.ImportHolder generateImports();
}
