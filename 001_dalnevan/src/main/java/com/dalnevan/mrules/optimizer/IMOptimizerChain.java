package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;

import java.util.List;

/**
 * Base interface for handling multiple {@link IMOptimizer}s.
 */
public interface IMOptimizerChain {

	/**
	 * Optimizes the 'root' addon by delegating to the registered {@link IMOptimizer}s.
	 *
	 * @param ctxt Compilation context.
	 * @param addon Root addon to launch optimization on.
	 * @throws MRuleValidationException UnExpected error.
	 */
	void optimize(ICompilationContext ctxt, IAddon addon) throws MRuleValidationException;

	/**
	 * @param chain The chain to set.
	 */
	void setChain(List<IMOptimizer> chain);

	/**
	 * @return The chain to apply.
	 */
	List<IMOptimizer> getChain();
}
