/*
 * Contract for binary numeric operators: compile receives the operand accessors during rule
 * compilation, compute evaluates them in an execution context, and type, weight and representation
 * describe the operator.
 */
package com.dalnevan.mrules.operator.math;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;

public interface IMathOperator extends IAddon
{

	void compile(ICompilationContext ctxt, IReadAccessor left, IReadAccessor right) throws MRuleValidationException;

	/**
	 * The shown implementations return the other operand when one reads as null.
	 */
	Number compute(IExecutionContext ctxt, IReadAccessor left, IReadAccessor right) throws MAccessorException;

	Class< ? extends Number> getType();

	int getWeight();

	String getRepresentation();

	IMathOperator clone();

}
