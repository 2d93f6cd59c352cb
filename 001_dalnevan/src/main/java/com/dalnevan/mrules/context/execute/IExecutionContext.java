package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.property.ExtPropertySource;

/**
 * Defines the context for rules execution.
 * 
 * <p>
 * The rule context may be seen as a sub context holder.
 * </p>
 * <p>
 * The cached data order must be coherent with the {@link com.dalnevan.mrules.set.IMRuleExecutionSet execution set} order.
 * </p>
 * 
 */
public interface IExecutionContext extends IContext
{
	/**
	 * The default logger name
	 */
	String DEFAULT_LOGGER_NAME = "com.dalnevan.mrules.set.EXECUTE";

	/**
	 * Indentation prefixes for debug output at the current level, one level deeper and one level
	 * shallower.
	 */
	String getLogSpaces();

	String getSubLogSpaces();

	String getParentLogSpaces();

	/**
	 * Entering and exiting calls must be paired so the indentation returns to where it was.
	 */
	void debugEntering();

	void debugEntering(String msg);

	void debug(String msg);

	void debugSub(String msg);

	void debugParent(String msg);

	void debugExiting();

	void debugExiting(String msg);

	boolean isDebugEnabled();

	/**
	 * Runs the rules against this context's bases and variables.
	 */
	IExecutionResult execute() throws MExecutionException;

	/**
	 * Prepares the context for an execution and may be called again to reuse it.
	 */
	void init() throws MExecutionException;

	/**
	 * Each addon has one cached data slot per execution. Setting and resetting return the previous
	 * value, and hasCachedData tells a stored null apart from an empty slot.
	 */
	Object setCachedData(IAddon addon, Object value);

	Object getCachedData(IAddon addon);

	boolean hasCachedData(IAddon addon);

	Object resetCachedData(IAddon addon);

	/**
	 * Clears every slot. The number of slots follows the execution set, so slot order must match
	 * that set.
	 */
	void resetCachedData();

	/**
	 * Targets for rules that write to standard output and standard error. Sub contexts share them.
	 */
	Appendable getOut();

	Appendable getErr();

	/**
	 * Add the possibility to use a source object as a property source for next property accesses.
	 * 
	 * @param source
	 *            (nullable) the source object to set
	 * @return the unique instance of the context property source initialized with the source object
	 */
	ExtPropertySource getCachedPropertySource(Object source);

	/**
	 * Add the possibility to use a source type as default property source type for next property accesses.
	 * 
	 * @param source
	 *            (nullable) the source object to set
	 * @param defaultSrcType
	 *            (nullable) the default source object type to set
	 * @return the unique instance of the context property source initialized with the source object and type
	 */
	ExtPropertySource getCachedPropertySource(Object source, Class<?> defaultSrcType);

	// Base

	/**
	 * @return read base
	 */
	Object getReadBase();

	/**
	 * @return write base
	 */
	Object getWriteBase();

	// Context

	/**
	 * @return the root context
	 */
	@Override
	IExecutionContext getRootContext();

	/**
	 * Create a chained IExecutionContext with an <b>empty</b> variable map.
	 * <p>
	 * Useful when the <b>read base</b> and <b>write base</b> objects are swapped to another context with <b>same</b> types (one to one).
	 * </p>
	 * 
	 * @return the sub contexts created for the new objects
	 */
	MInOutExecutionContext<Object, Object> getSubContextForNewVariables();

	/**
	 * Create a chained IExecutionContext with different {@link #getReadBase() read base} / {@link #getWriteBase() write base} Object instances.
	 * 
	 * <p>
	 * <b>Read base</b> and <b>write base</b> are the same Object instance.
	 * </p>
	 * 
	 * @param newBases
	 *        the new read and write base to set
	 * @return the sub context created for the new objects
	 */
	MExecutionContext<Object> getSubContextForNewBases(Object newBases);

	/**
	 * Create a chained IExecutionContext with different {@link #getReadBase() read base} / {@link #getWriteBase() write base} Object instances.
	 * 
	 * <p>
	 * <b>Read base</b> and <b>write base</b> may be be the same Object instance.
	 * </p>
	 * 
	 * @param newReadBase
	 *        the new read base to set
	 * @param newWriteBase
	 *        the new write base to set
	 * @return the sub context created for the new objects
	 */
	MInOutExecutionContext<Object, Object> getSubContextForNewBases(Object newReadBase,
			Object newWriteBase);
}
