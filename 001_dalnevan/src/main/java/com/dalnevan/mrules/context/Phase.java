package com.dalnevan.mrules.context;

/**
 * Enumeration of all the {@link IContext context} phases.
 *
 */
public enum Phase {
	
	/**
	 * The compilation phase.
	 */
	COMPILE,
	
	/**
	 * The optimization phase.
	 */
	OPTIMIZE,
	
	/**
	 * The execution phase.
	 */
	EXECUTE,
}
