package com.dalnevan.mrules.context.compile;

import com.dalnevan.mrules.context.MListContextClassProperty;
import com.dalnevan.mrules.context.MListContextFactory;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.TypedMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specific implementation of {@link ICompilationContext ICompilationContext} interface.
 * 
 * <p>
 * Its {@link #getReadBaseType() read} and {@link #getWriteBaseType() write} types are the type of its base {@link TypedMap TypedMap}.
 * </p>
 * 
 */
public class MListCompilationContext extends MCompilationContext
{

	/**
	 * A raw cast is needed because List.class is a Class<List>, which does not convert directly to
	 * Class<List<?>>.
	 */
	private static final Class<List<?>>	LIST_CLASS				= (Class) List.class;

	/**
	 * Starts as an empty TypedMap, so the base type getters answer TypedMap even before init, or
	 * when init leaves the base unchanged.
	 */
	private TypedMap									base							= new TypedMap();

	private Map<String, MListContextClassProperty>	classProperty	= new HashMap<String, MListContextClassProperty>();

	/**
	 * Unlike the other constructors, this passes no List input type to the parent.
	 */
	public MListCompilationContext()
	{
		super();
	}

	public MListCompilationContext(final CompilationLevel compilationLevel)
	{
		super(compilationLevel, MListCompilationContext.LIST_CLASS);
	}

	public MListCompilationContext(final IMRuleExecutionSet executionSet)
	{
		super(executionSet, MListCompilationContext.LIST_CLASS);
	}

	public MListCompilationContext(final IMRuleExecutionSet executionSet,
			final CompilationLevel compilationLevel)
	{
		super(executionSet, compilationLevel, MListCompilationContext.LIST_CLASS);
	}

	/**
	 * Parent init runs first. At any level other than STANDARD the base stays the map it already
	 * holds. A configuration failure is rethrown as a validation error carrying the cause.
	 */
	@Override
	public void init() throws MRuleValidationException
	{
		super.init();

		// Can create a base TypedMap if the compilation level is standard
		if (this.getCompilationLevel() == CompilationLevel.STANDARD)
		{
			try
			{
				this.base = MListContextFactory.generateBase(this);
			}
			catch (MConfigurationException e)
			{
				throw new MRuleValidationException(e);
			}
		}
	}

	// Base

	/**
	 * @return the base type after initialization
	 */
	@Override
	public Class<?> getReadBaseType()
	{
		// Uses the runtime class of the base, so the result depends on what generateBase returned.
		// The input type given to the constructor is not consulted.
		return this.base.getClass();
	}

	/**
	 * @return the base type after initialization
	 */
	@Override
	public Class<?> getWriteBaseType()
	{
		return this.base.getClass();
	}

	// Properties

	/**
	 * @return the property name - class map
	 * @see MListContextFactory
	 */
	public Map<String, MListContextClassProperty> getClassProperty()
	{
		return this.classProperty;
	}

	/**
	 * @param names
	 *            the property name - class map to set
	 * @see MListContextFactory
	 */
	public void setClassProperty(final Map<String, MListContextClassProperty> names)
	{
		this.classProperty = names;
	}
}
