package com.dalnevan.mrules.context;

import com.dalnevan.log.Log;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityException;

/**
 * Minimal implementation of an {@link IContext} Wrapper: wrapped object can be configured before using it.
 * <br>Wraps an existing {@link IContext} object to avoid repeating ourself for each context implementation.
 *
 * @param <C>	the data context class to wrap
 */
public class ContextWrapper<C extends IContext> implements IContext {

	protected C c;
	
	/**
	 * Every method forwards to c. Setters therefore change the wrapped context and are seen by
	 * every other wrapper of it. A subclass override changes only what callers of the wrapper see,
	 * never what c uses internally.
	 */
	public ContextWrapper(C c) {
		super();
		this.c = c;
	}

	/**
	 * {@inheritDoc}
	 */
	public IMRuleExecutionSet getExecutionSet() {
		return c.getExecutionSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setExecutionSet(IMRuleExecutionSet executionSet) {
		c.setExecutionSet(executionSet);
	}

	/**
	 * Returns the wrapped object
	 * 
	 * @return the wrapped object
	 */
    public C getWrappedObject(){
    	return c;
    }
    
	/**
	 * {@inheritDoc}
	 */
	public Phase getPhase() {
		return c.getPhase();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Class<?> getReadBaseType() {
		return c.getReadBaseType();
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getWriteBaseType() {
		return c.getWriteBaseType();
	}

	/**
	 * {@inheritDoc}
	 */
	public TypedMap getVariables() {
		return c.getVariables();
	}

	/**
	 * {@inheritDoc}
	 */
	public Log getLog() {
		return c.getLog();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLoggerName(String name) {
		c.setLoggerName(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public IContext getRootContext() {
		return c.getRootContext();
	}

	/**
	 * {@inheritDoc}
	 */
	public MBeanUtils.ImportHolder getImports() {
		return c.getImports();
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends IMRulesSecurityManager> T getSecurityManager(Class<T> managerClass) throws MRulesSecurityException {
		return c.getSecurityManager(managerClass);
	}

}
