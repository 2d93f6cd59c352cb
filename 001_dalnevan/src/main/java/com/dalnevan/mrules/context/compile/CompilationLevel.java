package com.dalnevan.mrules.context.compile;

/**
 * Defines the various compilation level supported by compilation process.
 *
 */
public enum CompilationLevel {

	/**
	 * Only really needed features of parser will be used
	 */
	LIGHT,

	/**
	 * Full compilation; requires read and write base types to be defined.
	 */
	STANDARD;
	
}
