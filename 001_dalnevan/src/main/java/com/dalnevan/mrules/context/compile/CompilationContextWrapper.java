package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.context.ContextWrapper;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MCompilationContextConverter;
import com.dalnevan.mrules.exception.MRuleValidationException;

import java.util.List;
import java.util.Set;

/**
 * Minimal implementation of an {@link ICompilationContext} Wrapper: wrapped object can be configured before using it.
 * <br>Wraps an existing {@link ICompilationContext} object to avoid repeating ourself for each context implementation.
 *
 */
public class CompilationContextWrapper extends ContextWrapper<ICompilationContext> implements ICompilationContext {

	/**
	 * Holds no state of its own. Variables, addons, properties and phase all live in c.
	 */
	public CompilationContextWrapper(ICompilationContext c) {
		super(c);
	}

	/**
	 * {@inheritDoc}
	 */
	public void compile() throws MRuleValidationException {
		// c compiles itself, so overrides defined on a sub-context wrapper are not seen by that
		// compilation.
		c.compile();
	}

	/**
	 * {@inheritDoc}
	 */
	public void init() throws MRuleValidationException {
		// The base-type check inside c.init() uses c's own types and level, not a sub-context's
		// overrides.
		c.init();
	}

	/**
	 * {@inheritDoc}
	 */
	public CompilationLevel getCompilationLevel() {
		return c.getCompilationLevel();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPhase(Phase phase) {
		c.setPhase(phase);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCompilationLevel(CompilationLevel compilationLevel) {
		c.setCompilationLevel(compilationLevel);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(Object key){
		return c.getProperty(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setProperty(Object key, Object value){
		c.setProperty(key,value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeProperty(Object key){
		c.removeProperty(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public <A extends IAddon> AddonInfo getAddonInfo(A addon) {
		return c.getAddonInfo(addon);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean registerAddon(IAddon parent, IAddon addon) throws MRuleValidationException {
		return c.registerAddon(parent, addon);
	}

	/**
	 * {@inheritDoc}
	 */
	public void registerAddonRecursively(IAddon parent, IAddon addon) throws MRuleValidationException {
		c.registerAddonRecursively(parent, addon);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearRegisteredAddons() {
		c.clearRegisteredAddons();
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<IAddon> getAllUniqueAddons() {
		return c.getAllUniqueAddons();
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IAddon> getAllAddons() {
		return c.getAllAddons();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICompilationContext getRootContext(){
		// Always the wrapped context's root, never this wrapper. Sub-context overrides are not
		// visible through it.
		return c.getRootContext();
	}
	
	/**
	 * Gets a sub-context for given read/write base type (sets {@link #getReadBaseType()} and {@link #getWriteBaseType()} to given types).
	 * Do not use this instance while the sub-context is not fully used
	 * @param newReadWriteBaseType
	 * @return the sub-context to use in method calls related to props/rules
	 */
	public static ICompilationContext getSubContext(ICompilationContext c, final Class<?> newReadWriteBaseType){
		// The same type is used for read and write. The level stays that of c.
		return getSubContext(c, newReadWriteBaseType, newReadWriteBaseType);
	}

	/**
	 * Gets a sub-context for given read/write base type (sets {@link #getReadBaseType()} and {@link #getWriteBaseType()} to given types) at given compilation level.
	 * Do not use this instance while the sub-context is not fully used
	 * @param clToUse
	 * @param newReadWriteBaseType
	 * @return the sub-context to use in method calls related to props/rules
	 */
	public static ICompilationContext getSubContext(ICompilationContext c, final CompilationLevel clToUse, final Class<?> newReadWriteBaseType){
		return getSubContext(c, clToUse, newReadWriteBaseType, newReadWriteBaseType);
	}

	/**
	 * Gets a sub-context for given read/write base type (sets {@link #getReadBaseType()} and {@link #getWriteBaseType()} to given types).
	 * Do not use this instance while the sub-context is not fully used
	 * @param newReadBaseType
	 * @param newWriteBaseType
	 * @return the sub-context to use in method calls related to props/rules
	 */
	public static ICompilationContext getSubContext(ICompilationContext c, final Class<?> newReadBaseType, final Class<?> newWriteBaseType){
		// Only the base types differ. Every state change made through the sub-context lands in c.
		return new CompilationContextWrapper(c) {
			public final Class<?> getReadBaseType() {
				return newReadBaseType;
			}
			public final Class<?> getWriteBaseType() {
				return newWriteBaseType;
			}
		};
	}

	/**
	 * Gets a sub-context for given read/write base type (sets {@link #getReadBaseType()} and {@link #getWriteBaseType()} to given types) at given compilation level.
	 * Do not use this instance while the sub-context is not fully used
	 * @param clToUse
	 * @param newReadBaseType
	 * @param newWriteBaseType
	 * @return the sub-context to use in method calls related to props/rules
	 */
	public static ICompilationContext getSubContext(ICompilationContext c, final CompilationLevel clToUse, final Class<?> newReadBaseType, final Class<?> newWriteBaseType){
		// Base types and level are all overridden. Everything else is still delegated to c.
		return new CompilationContextWrapper(c) {
			public final Class<?> getReadBaseType() {
				return newReadBaseType;
			}
			public final Class<?> getWriteBaseType() {
				return newWriteBaseType;
			}
			public final CompilationLevel getCompilationLevel() {
				return clToUse;
			}
		};
	}

	/**
	 * Gets a sub-context at given compilation level, or the given context itself if the level is null or already in use.
	 * Do not use this instance while the sub-context is not fully used
	 * @param clToUse
	 * @return the sub-context to use in method calls related to props/rules
	 */
	public static ICompilationContext getSubContext(ICompilationContext c, final CompilationLevel clToUse){
		// Returns c itself when there is nothing to change, so callers cannot rely on receiving a
		// distinct wrapper.
		if (clToUse==null || c.getCompilationLevel()==clToUse) {
			return c;
		}
		return new CompilationContextWrapper(c) {
			public final CompilationLevel getCompilationLevel() {
				return clToUse;
			}
		};
	}
		
	/**
	 * {@inheritDoc}
	 */
	public boolean isCacheEnabled(String feature) {
		return c.isCacheEnabled(feature);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICacheActivationResolver getCacheActivationResolver() {
		return c.getCacheActivationResolver();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCacheActivationResolver(ICacheActivationResolver cacheActivationResolver) {
		c.setCacheActivationResolver(cacheActivationResolver);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isOptimizationEnabled() {
		return c.isOptimizationEnabled();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setOptimizationEnabled(boolean optimizationEnabled) {
		c.setOptimizationEnabled(optimizationEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IExecutionContext convertToExecutionContext() {
		// Not cached: each call builds a new converter. It is built on this wrapper rather than on
		// c.
		return new MCompilationContextConverter(this);
	}

}
