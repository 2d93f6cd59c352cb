package com.dalnevan.mrules.addon;

/**
 * Implementation of the interface {@link ICacheActivationResolver} to activate
 * statically or deactivate a cache.
 * 
 * @see IAddon#isCacheUsed()
 */
public class GlobalCacheActivationResolver implements ICacheActivationResolver {

	/**
	 * Whether the cache is enabled.
	 */
	private final boolean enabled;
	

	/**
	 * Construct the activation resolver.
	 * @param enabled activate the cache if true
	 */
	public GlobalCacheActivationResolver(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isCacheEnabled(final String implementationId) {
		// The keyword is ignored, so every addon gets the same answer as the global switch.
		return enabled;
	}

	@Override
	public boolean isCacheGlobalyEnabled() {
		return enabled;
	}
}
