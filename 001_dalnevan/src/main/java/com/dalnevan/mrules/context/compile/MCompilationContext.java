/*
 * Holds one optional Class that serves as both the read base type and the write base type for
 * compilation, so reads and writes are checked against the same type. Every constructor chains
 * into the three-argument one, defaulting the level to STANDARD and the execution set and input
 * type to null when they are omitted. Because both getters return the same field, a call to
 * setInputType moves both bases together unless a subclass overrides one of the getters.
 */
package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Specific implementation of ICompilationContext interface.
 * 
 * <p>
 * <b>Write base</b> is the same as <b>Read base</b>.
 * </p>
 * 
 */
public class MCompilationContext extends AbstractCompilationContext
{
	/**
	 * Read and write base
	 */
	private Class<?> inputType;

	public MCompilationContext()
	{
		// Chains through the level-only constructor, so the execution set and the input type both
		// end up null.
		this(CompilationLevel.STANDARD);
	}

	public MCompilationContext(final CompilationLevel compilationLevel)
	{
		this(null, compilationLevel);
	}

	public MCompilationContext(final Class<?> inputType)
	{
		this(null, CompilationLevel.STANDARD, inputType);
	}

	public MCompilationContext(final IMRuleExecutionSet executionSet)
	{
		this(executionSet, CompilationLevel.STANDARD);
	}

	public MCompilationContext(final IMRuleExecutionSet executionSet, final Class<?> inputType)
	{
		this(executionSet, CompilationLevel.STANDARD, inputType);
	}

	public MCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel)
	{
		this(executionSet, compilationLevel, null);
	}

	public MCompilationContext(final CompilationLevel compilationLevel, final Class<?> inputType)
	{
		this(null, compilationLevel, inputType);
	}

	public MCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel, final Class<?> inputType)
	{
		// The input type is not passed up; only this class keeps it.
		super(executionSet, compilationLevel);

		// May be null; then getReadBaseType and getWriteBaseType both return null.
		this.inputType = inputType;
	}

	/**
	 * @return read and write base type
	 */
	public Class<?> getInputType()
	{
		return this.inputType;
	}

	/**
	 * @param inputType
	 *        read and write base type
	 */
	public void setInputType(final Class<?> inputType)
	{
		// Here this also changes the write base type, since getWriteBaseType reads the same field;
		// MInOutCompilationContext breaks that link.
		this.inputType = inputType;
	}

	@Override
	public Class<?> getReadBaseType()
	{
		return this.inputType;
	}

	@Override
	public Class<?> getWriteBaseType()
	{
		// Same value as getReadBaseType.
		return this.inputType;
	}
}
