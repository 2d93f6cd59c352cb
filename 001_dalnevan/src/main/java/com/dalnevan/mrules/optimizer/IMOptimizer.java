package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;

/**
 * Base interface for all MRule optimizers.
 */
public interface IMOptimizer {

	/**
	 * Optimization entry point.
	 *
	 * @param ctxt Compilation context.
	 * @param addon Root addon to launch optimization on.
	 * @throws MRuleValidationException UnExpectedError
	 */
	void optimize(ICompilationContext ctxt, IAddon addon) throws MRuleValidationException;
}
