package com.dalnevan.mrules.context;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * An interface for context factories to implement.<br>
 * Context factories can be managed as an {@link IAddon} in for example a {@link IMRuleExecutionSet} file: you can then use {@link IMRuleExecutionSet#getAddonForInterface(Class)} to retrieve the {@link IContextFactory} to use with
 * your executor.
 * <br>See also {@link AbstractContextFactory}
 *
 */
public interface IContextFactory extends IAddon {

	/**
	 * Returns the default {@link ICompilationContext} to use for compiling an {@link IMRuleExecutionSet}
	 * 
	 * @return the default {@link ICompilationContext} to use for compiling an {@link IMRuleExecutionSet}
	 * @throws MConfigurationException when configuration leads to a non-usable instance
	 */
	ICompilationContext getCompilationContext() throws MConfigurationException;

	/**
	 * Returns the {@link ICompilationContext} to use for compiling at the given level for an {@link IMRuleExecutionSet}
	 * @param level	the furthest compilation level allowed
	 * @return the default {@link ICompilationContext} to use for compiling an {@link IMRuleExecutionSet}
	 * @throws MConfigurationException when configuration leads to a non-usable instance
	 */
	ICompilationContext getCompilationContext(CompilationLevel level) throws MConfigurationException;
	
	/**
	 * Returns the default {@link IExecutionContext} to use for executing an {@link IMRuleExecutionSet}
	 * @return the default {@link IExecutionContext} to use for executing an {@link IMRuleExecutionSet}
	 * @throws MConfigurationException when configuration leads to a non-usable instance
	 */
	IExecutionContext getExecutionContext() throws MConfigurationException;

	/**
	 * Returns the compilation level of this context
	 * 
	 * @return the compilation level of this context
	 */
	CompilationLevel getCompilationLevel();

	/**
	 * Defines the compilation level of this context
	 * 
	 * @param level	the compilation level of this context
	 */
	void setCompilationLevel(CompilationLevel level);

	/**
	 * Returns the execution set of this context
	 * 
	 * @return the execution set of this context
	 */
	IMRuleExecutionSet getExecutionSet();

	/**
	 * Defines the execution set of this context
	 * 
	 * @param executionSet	the execution set of this context
	 */
	void setExecutionSet(IMRuleExecutionSet executionSet) ;

	/**
	 * {@inheritDoc}
	 * As you are also require an implementation of {@link Cloneable} you <b>should override this method to remain similar</b>
	 */
	IContextFactory clone();
	
}
