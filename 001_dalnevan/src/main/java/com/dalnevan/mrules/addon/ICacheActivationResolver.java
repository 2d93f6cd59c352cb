package com.dalnevan.mrules.addon;

/**
 * Resolves whether addon caches are enabled, using the addon keyword.
 * 
 * @see IAddon#isCacheUsed()
 */
public interface ICacheActivationResolver {

	/**
	 * True if cache is globally enabled.
	 */
	boolean isCacheGlobalyEnabled();

	/**
	 * Tells whether the cache is enabled for the given keyword.
	 * 
	 * @param implementationId
	 *            keyword to test.
	 * @return true if cache is enabled for this keyword.
	 * @see IAddon#isCacheUsed()
	 */
	boolean isCacheEnabled(String implementationId);
}
