package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;

public interface ICallableRepository {
	/**
	 * Tells whether a callable can be called with this name.
	 */
	public boolean validate(String name);

	/**
	 * Calls the callable known under the given name.
	 * 
	 * @param name
	 * @param ctxt
	 * @return the execution result
	 */
	public IExecutionResult call(String name, IExecutionContext ctxt) throws MExecutionException;

	/**
	 * Estimates the cost of calling the callable known under the given name.
	 */
	public CostInfo getEstimatedReadCost(String name, ICompilationContext ctxt) throws MRuleValidationException;
}
