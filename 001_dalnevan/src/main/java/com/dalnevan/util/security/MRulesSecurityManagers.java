package com.dalnevan.util.security;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the security managers: one instance per manager class, built with its no-argument
 * constructor on first request and returned to every later one.
 */
public final class MRulesSecurityManagers {

	private static final Map<Class<?>, IMRulesSecurityManager> managers = new HashMap<Class<?>, IMRulesSecurityManager>();

	private MRulesSecurityManagers() {
	}

	/**
	 * @param managerClass the class of manager
	 * @return the shared instance of this class
	 * @throws MRulesSecurityException when the manager can't be built
	 */
	public static synchronized IMRulesSecurityManager get(Class<? extends IMRulesSecurityManager> managerClass) throws MRulesSecurityException {
		IMRulesSecurityManager manager = managers.get(managerClass);
		if (manager == null) {
			try {
				manager = managerClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new MRulesSecurityException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, managerClass.getName()), e);
			}
			managers.put(managerClass, manager);
		}
		return manager;
	}
}
