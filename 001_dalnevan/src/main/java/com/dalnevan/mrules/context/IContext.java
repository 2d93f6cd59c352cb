package com.dalnevan.mrules.context;

import com.dalnevan.log.Log;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityException;

/**
 * Allows to wrap the notion of context for an {@link IMRuleExecutionSet} or a {@link IMRule}
 *  
 */
public interface IContext {

	/**
	 * Returns the execution set bound to this context
	 * 
	 * @return the execution set bound to this context
	 */
	IMRuleExecutionSet getExecutionSet();

	/**
	 * Defines the execution set to bind to this context
	 * 
	 * @param executionSet	the execution set to bind to this context
	 */
	void setExecutionSet(IMRuleExecutionSet executionSet);
	
	/**
	 * Returns the current execution phase
	 * 
	 * @return the current execution phase
	 */
	Phase getPhase();
	
	/**
	 * Returns the class to use to read object from the rule: this class will always be the root class of the object given to {@link IExecutionContext#readValue(Object)}.
	 * <br/>
	 * This should be the root read class possible which is not {@link Object}, or the more specialized class possible 
	 * @return the class the rule will handle
	 */
	Class<?> getReadBaseType();
	
	/**
	 * Returns the class to use to write object from the rule: this class will always be the root class of the object given to {@link IExecutionContext#writeValue(Object, Object)} and
	 * the class of values returned by {@link IExecutionContext#readValue(Object)}
	 * <br/>
	 * This should be the root write class possible which is not {@link Object}, or the more specialized class possible 
	 * @return the class the rule will handle
	 */
	Class<?> getWriteBaseType();
	
	/**
	 * Returns the internal map used to store variables usable by the rule
	 * 
	 * @return the internal map used to store variables usable by the rule
	 */
	TypedMap getVariables();
	
	/**
	 * Returns the {@link Log} in use for execution
	 * 
	 * @return the {@link Log} in use for execution
	 */
	Log getLog();
	
	/**
	 * Sets the {@link Log} name in use for execution
	 * 
	 * @param name	the {@link Log} name to use for execution
	 */
	void setLoggerName(String name);
	
	/**
	 * Returns the root {@link IContext} in use for this context's execution set (the outmost parent of this context).
	 * 
	 * @return the root {@link IContext} in use for this context's execution set
	 */
	IContext getRootContext();
	
	/**
	 * Return the list of imports usable by the rule, or null if none
	 * 
	 * @return the list of imports usable by the rule, or null if none
	 */
	MBeanUtils.ImportHolder getImports();

	/**
	 * Returns the {@link IMRulesSecurityManager} instance to use for given operation class.
	 * It is recommended that this method always returns the same instance for a given class (use singleton).
	 * 
	 * @param managerClass	the class of manager
	 * @return	the manager instance
	 * @throws MRulesSecurityException when manager build fails
	 */
	<T extends IMRulesSecurityManager> T getSecurityManager(Class<T> managerClass) throws MRulesSecurityException;
	
}
