/*
 * Presents an execution context as a compilation context, so code written against
 * ICompilationContext can run while rules are executing. Queries about phase, base types,
 * variables, log, imports, security manager and execution set go straight to the wrapped context.
 * The compilation level is the only state kept locally. Addon history, properties and the cache
 * resolver have nothing behind them: their getters return null or true, and most setters throw
 * UnsupportedOperationException. getRootContext wraps the execution context's root lazily and
 * caches it, and convertToExecutionContext wraps this adapter in a new
 * MCompilationContextConverter.
 */
package com.dalnevan.mrules.context.compile;

import com.dalnevan.log.Log;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MCompilationContextConverter;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityException;

import java.util.List;
import java.util.Set;

/**
 * Adapter of IExecutionContext to ICompilationContext.
 * 
 * <p>
 * Getters are delegated to the execution context. Most other methods are not supported.
 * </p>
 * 
 */
public class MExecutionContextConverter implements ICompilationContext
{
	/** The converted execution context */
	private final IExecutionContext context;
	/** Compilation level */
	private CompilationLevel compilationLevel;
	/** Root context */
	private MExecutionContextConverter rootContext;

	/**
	 * The context is not null-checked here; every delegating getter dereferences it, and only
	 * setLoggerName guards against null.
	 */
	public MExecutionContextConverter(final IExecutionContext context,
			final CompilationLevel compilationLevel)
	{
		this.context = context;
		this.compilationLevel = compilationLevel;
	}

	@Override
	public Phase getPhase()
	{
		return this.context.getPhase();
	}

	@Override
	public void setPhase(final Phase phase)
	{
		// The phase comes from the wrapped execution context and cannot be changed through this
		// adapter.
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getReadBaseType()
	{
		return this.context.getReadBaseType();
	}

	@Override
	public Class<?> getWriteBaseType()
	{
		return this.context.getWriteBaseType();
	}

	@Override
	public TypedMap getVariables()
	{
		return this.context.getVariables();
	}

	@Override
	public Log getLog()
	{
		return this.context.getLog();
	}

	@Override
	public MBeanUtils.ImportHolder getImports()
	{
		return this.context.getImports();
	}

	@Override
	public <T extends IMRulesSecurityManager> T getSecurityManager(final Class<T> managerClass)
			throws MRulesSecurityException
	{
		return this.context.getSecurityManager(managerClass);
	}

	@Override
	public void setLoggerName(final String loggerName)
	{
		// This is the only delegating method that tolerates a null context; with null, the call is
		// silently ignored.
		if (this.context != null)
		{
			this.context.setLoggerName(loggerName);
		}
	}

	@Override
	public void compile() throws MRuleValidationException
	{
		// Compilation is not available here; callers get UnsupportedOperationException, not
		// MRuleValidationException.
		throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing, so callers that initialise every context before use can still be given this
	 * adapter.
	 */
	@Override
	public void init() throws MRuleValidationException
	{
		// Do nothing
	}

	@Override
	public CompilationLevel getCompilationLevel()
	{
		return this.compilationLevel;
	}

	@Override
	public void setCompilationLevel(final CompilationLevel compilationLevel)
	{
		// Only the local level changes; a root adapter already cached by getRootContext keeps the
		// level it was built with.
		this.compilationLevel = compilationLevel;
	}

	@Override
	public <A extends IAddon> AddonInfo getAddonInfo(final A addon)
	{
		// With no addon history, callers must handle a null AddonInfo.
		return null;
	}

	@Override
	public boolean registerAddon(final IAddon parent, final IAddon addon)
	{
		// Reports each registration as accepted without recording it, so getAllAddons and
		// getAllUniqueAddons still return null afterwards.
		return true;
	}

	@Override
	public void registerAddonRecursively(final IAddon parent, final IAddon addon)
	{
		// History is not available
	}

	@Override
	public void clearRegisteredAddons()
	{
		// History is not available
	}

	@Override
	public Set<IAddon> getAllUniqueAddons()
	{
		// Returns null, not an empty set.
		return null;
	}

	@Override
	public List<IAddon> getAllAddons()
	{
		return null;
	}

	@Override
	public Object getProperty(final Object key)
	{
		// With no property store, every key reads as null.
		return null;
	}

	@Override
	public void setProperty(final Object key, final Object value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeProperty(final Object key)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ICacheActivationResolver getCacheActivationResolver()
	{
		// The resolver is null, but isCacheEnabled still answers true for every uri.
		return null;
	}

	@Override
	public void setCacheActivationResolver(final ICacheActivationResolver cacheActivationResolver)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCacheEnabled(final String uri)
	{
		// Execution optimization : cache is enabled by default.
		return true;
	}

	@Override
	public boolean isOptimizationEnabled()
	{
		// Execution optimization : code is optimized by default.
		return true;
	}

	@Override
	public void setOptimizationEnabled(final boolean enabled)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IExecutionContext convertToExecutionContext()
	{
		// Each call creates a new converter around this adapter, not around the original execution
		// context.
		return new MCompilationContextConverter(this);
	}

	// Delegate

	@Override
	public IMRuleExecutionSet getExecutionSet()
	{
		return this.context.getExecutionSet();
	}

	@Override
	public void setExecutionSet(final IMRuleExecutionSet executionSet)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ICompilationContext getRootContext()
	{
		// Computed once; later calls return the cached adapter even after setCompilationLevel.
		if (this.rootContext == null)
		{
			IExecutionContext root = this.context.getRootContext();
			// This is an identity check: when the wrapped context is its own root, this adapter
			// serves as the root, so no second wrapper is made for the same context.
			if (root == this.context)
			{
				this.rootContext = this;
			}
			else
			{
				// The root is wrapped with the level current at the first call.
				this.rootContext = new MExecutionContextConverter(root, this.compilationLevel);
			}
		}
		return this.rootContext;
	}
}
