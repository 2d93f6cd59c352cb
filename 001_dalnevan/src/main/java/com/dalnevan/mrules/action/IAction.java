/*
 * Defines executable actions by narrowing the inherited compile, execute and clone methods to
 * action-specific exception and return types.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;

/**
 * An action which can be executed.
 */
public interface IAction extends IExecutable {

	@Override
	void compile(ICompilationContext compilationContext) throws MRuleValidationException;

	/**
	 * Failures during execution are reported as MActionExecutionException.
	 */
	@Override
	IExecutionResult execute(IExecutionContext executionContext) throws MActionExecutionException;

	/**
	 * The covariant return type lets callers copy an action without casting.
	 */
	@Override
	IAction clone();
}
