package com.dalnevan.mrules.context;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityException;
import com.dalnevan.util.security.MRulesSecurityManagers;

/**
 * Abstract minimal implementation of an {@link IContext} 
 */
public abstract class AbstractContext implements IContext {

	/**
	 * Holds the context's logger
	 */
	private Log log;
	
	/**
	 * Holds the context's execution set
	 */
	private IMRuleExecutionSet executionSet;
	
	/**
	 * Holds the context's variables
	 */
	private TypedMap variables = new TypedMap();

	/**
	 * Holds the context's root
	 */
	private IContext root = this;
	
	/**
	 * Default constructor
	 */
	public AbstractContext() {
		// Delegates to setExecutionSet(null), so a default logger is assigned at once.
		// getDefaultLoggerName() and any setLoggerName override run here, before subclass field
		// initializers, so they must not rely on those fields.
		this((IMRuleExecutionSet) null);
	}

	/**
	 * Fully initializes this context with a logger name
	 * 
	 * @param loggerName		the logger name to use
	 */
	public AbstractContext(String loggerName) {
		// The execution set stays null. Imports are then null.
		setLoggerName(loggerName);
	}

	/**
	 * Fully initializes this context with an execution set
	 * 
	 * @param executionSet		the execution set (rule manager container) to use
	 */
	public AbstractContext(IMRuleExecutionSet executionSet) {
		setExecutionSet(executionSet);
	}

	/**
	 * Fully initializes this context with an execution set and a logger name
	 * 
	 * @param executionSet		the execution set (rule manager container) to use
	 * @param loggerName		the logger name to use
	 */
	public AbstractContext(IMRuleExecutionSet executionSet, String loggerName) {
		// Assigned directly rather than through setExecutionSet, which would replace the explicit
		// logger name with one derived from the set name.
		this.executionSet = executionSet;
		setLoggerName(loggerName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IMRuleExecutionSet getExecutionSet() {
		return executionSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setExecutionSet(IMRuleExecutionSet executionSet) {
		this.executionSet = executionSet;
		// A set name becomes a relative logger name. For example, set "pricing" with default
		// "com.dalnevan.mrules.set.COMPILE" gives "com.dalnevan.mrules.set.COMPILE.pricing". A null or
		// empty name gives the default.
		if (executionSet != null) setLoggerName(StringUtils.isEmpty(executionSet.getName())?null:"."+executionSet.getName());
		else setLoggerName(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TypedMap getVariables() {
		return variables;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Log getLog() {
		return log;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLoggerName(String name){
		// Empty or null means the default logger. A leading '.' is appended to the default name.
		// Anything else is used as an absolute logger name.
		if (StringUtils.isEmpty(name)) log = LogFactory.getLog(getDefaultLoggerName());
		else if (name.charAt(0)=='.') log = LogFactory.getLog(getDefaultLoggerName()+name);
		else log = LogFactory.getLog(name);
	}

	/**
	 * Returns the default logger name to use if no logger name was specified prior to context initialization  
	 * 
	 * @return default logger name
	 */
	public abstract String getDefaultLoggerName();
	
	/**
	 * {@inheritDoc}
	 */
	public IContext getRootContext(){
		// This is this instance unless completeWrapping copied a parent's root.
		return root;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MBeanUtils.ImportHolder getImports(){
		if(executionSet==null) return null;
		else return executionSet.getImports();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends IMRulesSecurityManager> T getSecurityManager(Class<T> managerClass) throws MRulesSecurityException {
		return (T) MRulesSecurityManagers.get(managerClass);
	}

	/**
	 * When wrapping to create a new {@link IContext} instance, call this method on the parent wrapped context to apply required changes on wrapper.
	 * Especially should be called on sub-instances for which the {@link #getVariables()} map should be unique for each sub-context.
	 * @param wrapper	the wrapping context to complete
	 * @param applyVariables true to use same variables map as parent
	 */
	protected void completeWrapping(AbstractContext wrapper, boolean applyVariables){
		if (applyVariables) {
			// Shares the parent's map instance, so writes and clears affect both. Otherwise the
			// wrapper keeps its own new map.
			wrapper.variables = variables;
		}
		// The root is always propagated, so every wrapper in a chain reports the outermost
		// context.
		wrapper.root = root;
	}
	
}
