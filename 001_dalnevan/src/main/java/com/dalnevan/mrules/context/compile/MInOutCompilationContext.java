/*
 * Extends the single-type compilation context with a separate write base type. The inherited input
 * type still answers getReadBaseType, while outputType answers getWriteBaseType. For example, new
 * MInOutCompilationContext(String.class, Integer.class) reads from String and writes to Integer.
 * Constructors default the level to STANDARD and the execution set and both types to null, all
 * chaining into the four-argument constructor.
 */
package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Specific implementation of {@link ICompilationContext CompilationContext} interface.
 * 
 * <p>
 * This compilation context gives specific read and write types.
 * </p>
 * 
 */
public class MInOutCompilationContext extends MCompilationContext
{
	/**
	 * Write base
	 */
	private Class<?> outputType;

	public MInOutCompilationContext()
	{
		this(CompilationLevel.STANDARD);
	}

	public MInOutCompilationContext(final CompilationLevel compilationLevel)
	{
		// Goes through the two-argument constructor, so both types end up null.
		this(null, compilationLevel);
	}

	public MInOutCompilationContext(final Class<?> inputType, final Class<?> outputType)
	{
		this(null, CompilationLevel.STANDARD, inputType, outputType);
	}

	public MInOutCompilationContext(final IMRuleExecutionSet executionSet)
	{
		this(executionSet, CompilationLevel.STANDARD);
	}

	public MInOutCompilationContext(final IMRuleExecutionSet executionSet,
			final Class<?> inputType, final Class<?> outputType)
	{
		this(executionSet, CompilationLevel.STANDARD, inputType, outputType);
	}

	public MInOutCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel)
	{
		this(executionSet, compilationLevel, null, null);
	}

	public MInOutCompilationContext(final CompilationLevel compilationLevel,
			final Class<?> inputType, final Class<?> outputType)
	{
		this(null, compilationLevel, inputType, outputType);
	}

	public MInOutCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel, final Class<?> inputType,
			final Class<?> outputType)
	{
		// The input type passed up becomes the read base. The parent's setInputType now changes
		// only the read side, because getWriteBaseType is overridden below.
		super(executionSet, compilationLevel, inputType);

		this.outputType = outputType;
	}

	/**
	 * @return write base type
	 */
	public Class<?> getOutputType()
	{
		return this.outputType;
	}

	/**
	 * @param outputType
	 *        write base type
	 */
	public void setOutputType(final Class<?> outputType)
	{
		// Changes only the write base; the read base still follows setInputType.
		this.outputType = outputType;
	}

	@Override
	public Class<?> getWriteBaseType()
	{
		// Overrides the parent so the write type no longer follows the input type; returns null
		// when no output type was given.
		return this.outputType;
	}
}
