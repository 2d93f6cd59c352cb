package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleInternalException;

/**
 * Interface to be implemented to register addons.
 */
public interface IAddonsManager {

	/**
	 * Register addons on keywords.
	 * 
	 * @throws MConfigurationException
	 *             on configuration error.
	 * @throws MRuleInternalException
	 *             on internal error while registering.
	 * 
	 * @see com.dalnevan.mrules.addon.MAddonsFinder#registerAddon(IAddon)
	 */
	void registerAddons() throws MConfigurationException, MRuleInternalException;
}
