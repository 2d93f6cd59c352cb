package com.dalnevan.util.security;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

/**
 * Security manager of the property compiler: it tells whether secure compilation accepts static
 * field and method access, <code>!(package.Class.member)</code>. Authorized until set otherwise.
 */
public class MRulesUtilsSecurityManager implements IMRulesSecurityManager {

	private boolean authorizeStaticAccess = true;

	public boolean isAuthorizeStaticAccess() {
		return authorizeStaticAccess;
	}

	public void setAuthorizeStaticAccess(boolean aAuthorizeStaticAccess) throws MRulesSecurityException {
		authorizeStaticAccess = aAuthorizeStaticAccess;
	}

	/**
	 * Returns a snapshot whose setter always throws.
	 */
	@Override
	public MRulesUtilsSecurityManager getImmutableInstance() {
		MRulesUtilsSecurityManager mgr = new MRulesUtilsSecurityManager() {

			@Override
			public void setAuthorizeStaticAccess(boolean aAuthorizeStaticAccess) throws MRulesSecurityException {
				throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_IMMUTABLE_MANAGER, MRulesUtilsSecurityManager.class));
			}
		};
		mgr.authorizeStaticAccess = authorizeStaticAccess;
		return mgr;
	}
}
