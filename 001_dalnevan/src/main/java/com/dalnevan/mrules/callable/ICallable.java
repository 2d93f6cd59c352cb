package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;

/**
 * A callable addon.
 */
public interface ICallable extends IAddon {

	/**
	 * Checks and prepares the callable before execution; Function rejects a null name here.
	 */
	void compile(ICompilationContext ctxt) throws MRuleValidationException;

	CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException;

	/**
	 * Executes the callable in the given context.
	 * 
	 * @param ctxt execution context, holding the call arguments as variables
	 * @return the execution result
	 * @throws MExecutionException
	 */
	IExecutionResult call(IExecutionContext ctxt) throws MExecutionException;

	/**
	 * Narrowed so that copies keep the ICallable type without a cast.
	 */
	public ICallable clone();
}
