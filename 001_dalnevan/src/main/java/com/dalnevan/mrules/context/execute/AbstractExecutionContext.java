package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.AbstractContext;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.mrules.util.property.ExtPropertySource;

/**
 * Abstract implementation of {@link IExecutionContext} interface.
 * 
 * <p>
 * {@link #getDefaultLoggerName() Default logger} = <code>com.dalnevan.mrules.set.EXECUTE</code>.<br/>
 * {@link #execute() Execution} delegated to execution set.<br/>
 * {@link #getPhase() Execution phase} = {@link Phase#EXECUTE EXECUTE}.
 * </p>
 * 
 */
public abstract class AbstractExecutionContext extends AbstractContext implements IExecutionContext
{

	/**
	 * The log indentation
	 */
	private int					debugLevel;

	/**
	 * The max log indentation
	 */
	private Integer			maxDebugLevel	= null;

	/**
	 * The cached data
	 */
	private Object[]		cache;

	/**
	 * Reused implementation of ExtPropertySource for internal use
	 */
	private final ExtPropertySource cachedPropertySource = new ExtPropertySource(this, (Object) null);

	/** The system standard output. */
	private Appendable out = System.out;

	/** The system standard error output. */
	private Appendable err = System.err;

	/**
	 * Reused context for sub contexts with new variables.
	 * 
	 * @see #getSubContextForNewVariables()
	 */
	private MInOutExecutionContext<Object, Object> overNewVarCtxt;

	public AbstractExecutionContext()
	{
		// Nothing to do
	}

	public AbstractExecutionContext(final String loggerName)
	{
		super(loggerName);
	}

	public AbstractExecutionContext(final IMRuleExecutionSet executionSet)
	{
		super(executionSet);
	}

	public AbstractExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName)
	{
		super(executionSet, loggerName);
	}

	/**
	 * Prefixes for the current, one deeper and one shallower level. Right after init the level is
	 * -1, so the parent variant asks for -2.
	 */
	@Override
	public String getLogSpaces()
	{
		return MRulesUtils.getSpaces(this.debugLevel, this.maxDebugLevel);
	}

	@Override
	public String getSubLogSpaces()
	{
		return MRulesUtils.getSpaces(this.debugLevel + 1, this.maxDebugLevel);
	}

	@Override
	public String getParentLogSpaces()
	{
		return MRulesUtils.getSpaces(this.debugLevel - 1, this.maxDebugLevel);
	}

	/**
	 * Each entering call must be matched by an exiting call, or every later message stays shifted.
	 */
	@Override
	public void debugEntering()
	{
		this.debugLevel++;
	}

	/**
	 * Increments before logging, while debugExiting logs before decrementing. This way the entry
	 * and exit messages of one block get the same indent.
	 */
	@Override
	public void debugEntering(final String msg)
	{
		this.debugLevel++;

		// Checked first so the prefix and message are not concatenated when debug is off.
		if (this.isDebugEnabled())
		{
			this.getLog().debug(
					MRulesUtils.getSpaces(this.debugLevel, this.maxDebugLevel) + msg);
		}
	}

	@Override
	public void debug(final String msg)
	{
		if (this.isDebugEnabled())
		{
			this.getLog().debug(
					MRulesUtils.getSpaces(this.debugLevel, this.maxDebugLevel) + msg);
		}
	}

	@Override
	public void debugSub(final String msg)
	{
		if (this.isDebugEnabled())
		{
			this.getLog().debug(
					MRulesUtils.getSpaces(this.debugLevel + 1, this.maxDebugLevel) + msg);
		}
	}

	@Override
	public void debugParent(final String msg)
	{
		if (this.isDebugEnabled())
		{
			this.getLog().debug(
					MRulesUtils.getSpaces(this.debugLevel - 1, this.maxDebugLevel) + msg);
		}
	}

	@Override
	public void debugExiting()
	{
		this.debugLevel--;
	}

	@Override
	public void debugExiting(final String msg)
	{
		if (this.isDebugEnabled())
		{
			this.getLog().debug(
					MRulesUtils.getSpaces(this.debugLevel, this.maxDebugLevel) + msg);
		}

		this.debugLevel--;
	}

	@Override
	public boolean isDebugEnabled()
	{
		return this.getLog().isDebugEnabled();
	}

	@Override
	public IExecutionResult execute() throws MExecutionException
	{
		return this.getExecutionSet().execute(this);
	}

	/**
	 * The level starts at -1 so the first debugEntering brings it to 0. resetCachedData reads the
	 * execution set, so one must be set before init.
	 */
	@Override
	public void init() throws MExecutionException
	{
		// Init the debug level
		this.debugLevel = -1;

		// Clear the variable map in case of reuse
		this.getVariables().clear();

		// Init the cached data array
		this.resetCachedData();
	}

	@Override
	public String getDefaultLoggerName()
	{
		return IExecutionContext.DEFAULT_LOGGER_NAME;
	}

	/** The null cache instance to forbid null cache value */
	private static final Object NULL_VALUE = new Object();

	/**
	 * The addon's internal cache identifier is its slot index. With no array, a null identifier or
	 * an index past the end, null is returned, just as for a stored null. Only hasCachedData tells
	 * these cases apart.
	 */
	@Override
	public Object getCachedData(final IAddon addon)
	{
		// Check the addon valid access
		if (this.cache == null
				|| addon.getInternalCacheIdentifier() == null
				|| this.cache.length <= addon.getInternalCacheIdentifier().intValue())
		{
			return null;
		}

		return this.cache[addon.getInternalCacheIdentifier().intValue()] == AbstractExecutionContext.NULL_VALUE ? null
				: this.cache[addon.getInternalCacheIdentifier().intValue()];
	}

	/**
	 * A null value is stored as NULL_VALUE, so a slot set to null still counts as present. The
	 * previous value is returned with NULL_VALUE mapped back to null. An out-of-range identifier
	 * stores nothing and returns null.
	 */
	@Override
	public Object setCachedData(final IAddon addon, final Object value)
	{
		// Check the addon valid access
		if (this.cache == null
				|| addon.getInternalCacheIdentifier() == null
				|| this.cache.length <= addon.getInternalCacheIdentifier().intValue())
		{
			return null;
		}

		Object previous = this.cache[addon.getInternalCacheIdentifier().intValue()] == AbstractExecutionContext.NULL_VALUE ? null
				: this.cache[addon.getInternalCacheIdentifier().intValue()];
		this.cache[addon.getInternalCacheIdentifier().intValue()] = value == null ? AbstractExecutionContext.NULL_VALUE
				: value;
		return previous;
	}

	@Override
	public boolean hasCachedData(final IAddon addon)
	{
		// Check the addon valid access and if the data is available
		if (this.cache == null
				|| addon.getInternalCacheIdentifier() == null
				|| this.cache.length <= addon.getInternalCacheIdentifier().intValue())
		{
			return false;
		}

		// A stored null value is held as NULL_VALUE, so only a reset slot is null
		return this.cache[addon.getInternalCacheIdentifier().intValue()] != null;
	}

	/**
	 * Puts a real null back in the slot, so hasCachedData answers false afterwards.
	 */
	@Override
	public Object resetCachedData(final IAddon addon)
	{
		// Check the addon valid access
		if (this.cache == null
				|| addon.getInternalCacheIdentifier() == null
				|| this.cache.length <= addon.getInternalCacheIdentifier().intValue())
		{
			return null;
		}

		Object previous = this.cache[addon.getInternalCacheIdentifier().intValue()] == AbstractExecutionContext.NULL_VALUE ? null
				: this.cache[addon.getInternalCacheIdentifier().intValue()];
		this.cache[addon.getInternalCacheIdentifier().intValue()] = null;

		return previous;
	}

	/**
	 * Sized from the execution set's distinct addon cache count. A count of 0 or less drops the
	 * array, and every slot call then returns null or false. An array that is already large enough
	 * is reused. For example, with a count of 3 and a length of 5, only slots 0 to 2 are cleared.
	 */
	@Override
	public void resetCachedData()
	{
		final int internalDistinctAddonCacheCount = this.getExecutionSet().getInternalDistinctAddonCacheCount();

		// Test the execution set
		if (internalDistinctAddonCacheCount <= 0)
		{
			this.cache = null;

			return;
		}

		// Create the cache array if missing or too small
		if (this.cache == null || this.cache.length < internalDistinctAddonCacheCount)
		{
			this.cache = new Object[internalDistinctAddonCacheCount];
		}

		// Reset the cache data
		for (int i = 0; i < internalDistinctAddonCacheCount; i++)
		{
			this.cache[i] = null;
		}
	}

	/**
	 * Every call returns the same instance repointed at the new source, so a reference kept from
	 * an earlier call changes too.
	 */
	@Override
	public ExtPropertySource getCachedPropertySource(final Object src)
	{
		this.cachedPropertySource.reset(src, null);
		return this.cachedPropertySource;
	}

	@Override
	public ExtPropertySource getCachedPropertySource(final Object src,
			final Class<?> defaultSrcType)
	{
		this.cachedPropertySource.reset(src, defaultSrcType);
		return this.cachedPropertySource;
	}

	@Override
	public Phase getPhase()
	{
		return Phase.EXECUTE;
	}

	@Override
	public Appendable getOut()
	{
		return this.out;
	}

	/**
	 * @param out The standard output to set
	 */
	public void setOut(final Appendable out)
	{
		this.out = out;
	}

	@Override
	public Appendable getErr()
	{
		return this.err;
	}

	/**
	 * @param err The standard error output to set
	 */
	public void setErr(final Appendable err)
	{
		this.err = err;
	}

	/**
	 * The type comes from the runtime class of the current base object, or is null when there is
	 * no base.
	 */
	@Override
	public Class<?> getReadBaseType()
	{
		if (this.getReadBase() == null)
		{
			return null;
		}
		return this.getReadBase().getClass();
	}

	@Override
	public Class<?> getWriteBaseType()
	{
		if (this.getWriteBase() == null)
		{
			return null;
		}
		return this.getWriteBase().getClass();
	}

	/**
	 * @return the maxDebugLevel
	 */
	public Integer getMaxDebugLevel()
	{
		return this.maxDebugLevel;
	}

	/**
	 * @param maxDebugLevel
	 *            the maxDebugLevel to set
	 */
	public void setMaxDebugLevel(final Integer maxDebugLevel)
	{
		this.maxDebugLevel = maxDebugLevel;
	}

	// Context

	@Override
	public IExecutionContext getRootContext()
	{
		return (IExecutionContext) super.getRootContext();
	}

	/**
	 * One sub context is kept per context and reused. A later call repoints its bases and
	 * execution set and clears its variables, so a context returned earlier is the same object and
	 * changes with it. Variables are not copied from this context.
	 */
	@Override
	public MInOutExecutionContext<Object, Object> getSubContextForNewVariables()
	{
		// Create the instance if necessary
		if (this.overNewVarCtxt == null)
		{
			this.overNewVarCtxt = new MInOutExecutionContext<Object, Object>(
					this.getExecutionSet(),
					this.getLog().getName(),
					this.getReadBase(),
					this.getWriteBase());

			// Copy the output streams
			this.completeWrapping(this.overNewVarCtxt, false);
		}
		else
		{
			// Follow the current execution set
			if (this.overNewVarCtxt.getExecutionSet() != this.getExecutionSet())
			{
				this.overNewVarCtxt.setExecutionSet(this.getExecutionSet());
			}

			this.overNewVarCtxt.setInput(this.getReadBase());
			this.overNewVarCtxt.setOutput(this.getWriteBase());

			// Clear the variable map to create a new context
			this.overNewVarCtxt.getVariables().clear();
		}

		// Clear the existing cache
		((AbstractExecutionContext) this.overNewVarCtxt).cache = null;

		return this.overNewVarCtxt;
	}

	/**
	 * A new context is built on each call. Variables and output streams are copied, and its cache
	 * stays empty until reset or init.
	 */
	@Override
	public MExecutionContext<Object> getSubContextForNewBases(final Object newBases)
	{
		// Wrap the input
		MExecutionContext<Object> context = new MExecutionContext<Object>(
				this.getExecutionSet(),
				this.getLog().getName(),
				newBases);
		context.setInput(newBases);

		// Clear the existing cache
		((AbstractExecutionContext) context).cache = null;

		// Copy the variables and the output streams
		this.completeWrapping(context, true);

		return context;
	}

	@Override
	public MInOutExecutionContext<Object, Object> getSubContextForNewBases(
			final Object newReadBase,
			final Object newWriteBase)
	{
		// Wrap the input and the output
		MInOutExecutionContext<Object, Object> context = new MInOutExecutionContext<Object, Object>(
				this.getExecutionSet(),
				this.getLog().getName(),
				newReadBase,
				newWriteBase);

		// Clear the existing cache
		((AbstractExecutionContext) context).cache = null;

		// Copy the variables and the output streams
		this.completeWrapping(context, true);

		return context;
	}

	/**
	 * Output streams are shared by reference, so sub contexts write to the same Appendable objects
	 * as this context.
	 */
	protected void completeWrapping(
			final AbstractExecutionContext wrapper,
			final boolean copyVariables)
	{
		super.completeWrapping(wrapper, copyVariables);

		wrapper.out = this.out;
		wrapper.err = this.err;
	}
}
