/*
 * Compilation context for rules that have no input or output object: both the read and write base
 * types are void.class. Constructors default the level to STANDARD and the execution set to null,
 * ending in the two-argument constructor that hands both to the superclass.
 */
package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Specific implementation of ICompilationContext interface for standalone executable compilation.
 * 
 * <p>
 * Use {@link #MStandaloneCompilationContext() compilation level standard}.
 * </p>
 * 
 */
public class MStandaloneCompilationContext extends AbstractCompilationContext
{
	public MStandaloneCompilationContext()
	{
		this(CompilationLevel.STANDARD);
	}

	public MStandaloneCompilationContext(final IMRuleExecutionSet executionSet)
	{
		this(executionSet, CompilationLevel.STANDARD);
	}

	public MStandaloneCompilationContext(final CompilationLevel compilationLevel)
	{
		this(null, compilationLevel);
	}

	public MStandaloneCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel)
	{
		super(executionSet, compilationLevel);
	}

	@Override
	public Class<?> getReadBaseType()
	{
		// Returns void.class, not null, so callers always get a Class even though there is no base
		// object.
		return void.class;
	}

	@Override
	public Class<?> getWriteBaseType()
	{
		return void.class;
	}
}
