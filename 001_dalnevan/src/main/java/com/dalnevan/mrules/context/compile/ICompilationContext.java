package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MRuleValidationException;

import java.util.List;
import java.util.Set;

/**
 * Context to handle compilation and optimization of an {@link IMRuleExecutionSet}
 */
public interface ICompilationContext extends IContext {

	/**
	 * Default compile logger name
	 */
	final static String DEFAULT_COMPILE_LOGGER_NAME = "com.dalnevan.mrules.set.COMPILE";
	
	/**
	 * Default optimize logger name
	 */
	final static String DEFAULT_OPTIMIZE_LOGGER_NAME = "com.dalnevan.mrules.set.OPTIMIZE";
	
	/**
	 * Does a full compilation 
	 * 
	 * @throws MRuleValidationException
	 */
	void compile() throws MRuleValidationException;

	/**
	 * Does the real compilation
	 * 
	 * @throws MRuleValidationException
	 */
	void init() throws MRuleValidationException;

	/**
	 * Returns the compilation level currently in use
	 * 
	 * @return the compilation level currently in use
	 */
	CompilationLevel getCompilationLevel();

	/**
	 * Allows to change the processing phase in use for current context
	 * 
	 * @param phase	the processing phase in use for current context
	 */
	void setPhase(Phase phase);
		
	/**
	 * Allows to change the compilation level in use for current context
	 * 
	 * @param compilationLevel  the compilation level in use for current context
	 */
	void setCompilationLevel(CompilationLevel compilationLevel);
	
	/**
	 * Returns an {@link AddonInfo} by addon
	 * 
	 * @param addon	the addon to check
	 * @return	the {@link AddonInfo} by addon may be null
	 */
	<A extends IAddon> AddonInfo getAddonInfo(A addon);

	/**
	 * Returns the root {@link ICompilationContext} in use for this context's execution set
	 * 
	 * @return the root {@link ICompilationContext} in use for this context's execution set
	 * @see #getRootContext()
	 */
	ICompilationContext getRootContext();

	/**
	 * Registers an {@link IAddon} instance to this context
	 * 
	 * @param parent	the parent addon reference
	 * @param addon		the addon to register
	 * @return true if really registered
	 * @throws MRuleValidationException	if registration is forbidden
	 */
	boolean registerAddon(IAddon parent, IAddon addon) throws MRuleValidationException;

	/**
	 * Registers an {@link IAddon} instance and all {@link IAddon} properties to this context recursively
	 * 
	 * @param parent	the parent addon reference
	 * @param addon		the addon to register
	 * @throws MRuleValidationException	if registration is forbidden
	 */
	void registerAddonRecursively(IAddon parent, IAddon addon) throws MRuleValidationException;
	
	/**
	 * Clears all registered addons
	 */
	void clearRegisteredAddons();

	/**
	 * Returns all addons registered for current execution set
	 * 
	 * @return all addons registered for current execution set
	 */
	Set<IAddon> getAllUniqueAddons();

	/**
	 * Returns a list of all addons registered for current execution set
	 * 
	 * @return a list of all addons registered for current execution set
	 */
	List<IAddon> getAllAddons();

	/**
	 * Returns a technical property using given key, or null if not found
	 * @param key
	 * @return the technical property
	 */
	Object getProperty(Object key);

	/**
	 * Sets a technical property
	 * @param key
	 * @param value
	 */
	void setProperty(Object key, Object value);

	/**
	 * Removes a technical property
	 * @param key
	 */
	void removeProperty(Object key);

	/**
	 * Returns the cache activation resolver in use
	 * 
	 * @return the cache activation resolver in use
	 */
	ICacheActivationResolver getCacheActivationResolver();

	/**
	 * Defines the cache activation resolver in use
	 * 
	 * @param cacheActivationResolver the cache activation resolver in use
	 */
	void setCacheActivationResolver(ICacheActivationResolver cacheActivationResolver);

	/**
	 * Should return true for specified feature key if caching can be used 
	 * 
	 * @param feature	the feature key to check
	 * @return true if caching is enabled
	 */
	boolean isCacheEnabled(String feature);

	/**
	 * Returns true if optimization is enabled
	 * 
	 * @return true if optimization is enabled
	 */
	boolean isOptimizationEnabled();

	/**
	 * Allows to disable optimization
	 * 
	 * @param optimizationEnabled
	 */
	void setOptimizationEnabled(boolean optimizationEnabled);

	/**
	 * Used to return an {@link IExecutionContext} from current context
	 * 
	 * @return the {@link IExecutionContext} from current context
	 */
	IExecutionContext convertToExecutionContext();
	
}
