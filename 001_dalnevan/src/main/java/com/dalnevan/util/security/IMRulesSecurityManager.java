package com.dalnevan.util.security;

/**
 * Security settings for one kind of operation. Contexts get them through
 * {@link MRulesSecurityManagers#get(Class)}.
 */
public interface IMRulesSecurityManager {

	/**
	 * @return a copy holding the current settings, whose setters throw
	 *         {@link MRulesSecurityException}
	 */
	IMRulesSecurityManager getImmutableInstance();
}
