package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.Outable;

/**
 * An addon is a {@link IMRulesObject} identified by a keyword.
 * <p>
 * Addons are registered on their keyword using
 * {@link MAddonsFinder#registerAddon(IAddon)}, typically from an
 * {@link IAddonsManager}.
 * 
 * @see com.dalnevan.mrules.addon.IAddonsManager
 * @see com.dalnevan.mrules.addon.MAddonsFinder
 */
public interface IAddon extends IMRulesObject, Outable {

	/**
	 * Return the keyword associated to the addon.
	 */
	String getImplementationId();

	/**
	 * Optimize the addon or its children.
	 * 
	 * @param ctxt
	 *            the current compile context.
	 * @throws MRuleValidationException
	 */
	void optimize(ICompilationContext ctxt) throws MRuleValidationException;

	/**
	 * Set an identifier associated to a cache in the context.
	 * 
	 * @param identifier
	 *            identifier for a {@link IExecutionContext} cache.
	 * 
	 * @see #getInternalCacheIdentifier() for the getter.
	 * @see #isInternalCacheIdentifierNeeded() for cache call.
	 */
	void setInternalCacheIdentifier(Integer identifier);

	/**
	 * @see #setInternalCacheIdentifier(Integer) for the setter.
	 * @see #isInternalCacheIdentifierNeeded() for cache call.
	 * @see #isCacheUsed() for cache exploitation.
	 */
	Integer getInternalCacheIdentifier();

	/**
	 * If this method returns true, an internal cache identifier is needed and
	 * will be set with {@link #setInternalCacheIdentifier(Integer)}.
	 * 
	 * By default, {@link AbstractAddon} return false. Redefine it in your own
	 * implementation if cache is needed.
	 * 
	 * @see #setInternalCacheIdentifier(Integer) for the internal cache id
	 *      resolution.
	 * @see #getInternalCacheIdentifier() for the internal cache getter.
	 * @see #resetCachedData(IExecutionContext) for cache reset.
	 */
	boolean isInternalCacheIdentifierNeeded();

	/**
	 * If this method returns true, the internal cache will be used.
	 * 
	 * By default, {@link AbstractAddon} return false.
	 * 
	 * @see #setInternalCacheIdentifier(Integer) for the internal cache id
	 *      resolution.
	 * @see #getInternalCacheIdentifier() for the interanl cache getter.
	 * @see #isInternalCacheIdentifierNeeded() for cache call.
	 * @see #resetCachedData(IExecutionContext) for cache reset.
	 */
	boolean isCacheUsed();

	/**
	 * Reset cached data for the current execution context.
	 * 
	 * @param ctxt
	 *            the execution context
	 * @see #isInternalCacheIdentifierNeeded() for cache call.
	 * @see #isCacheUsed() for cache call.
	 */
	void resetCachedData(final IExecutionContext ctxt);

	/**
	 * Called at compile time to eventually register again this addon.
	 * 
	 * @param ctxt
	 *            current context
	 * @param parent
	 *            parent addon
	 * @param recallingInfo
	 *            the current implementation
	 * @return true if it was registered again.
	 */
	boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo recallingInfo)
			throws MRuleValidationException;

	/**
	 * @see IMRulesObject#clone()
	 */
	IAddon clone();
}
