/*
 * Forwards every IExecutionContext method written here unchanged to the same-named method on c,
 * adding no state or logic of its own. A subclass can therefore override selected methods while
 * the rest still reach c. Only calls made through the wrapper see such overrides; a call forwarded
 * to c passes no reference to the wrapper. The type is marked deprecated.
 */
package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.ContextWrapper;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.property.ExtPropertySource;

/**
 * Simple wrapper for {@link IExecutionContext execution context}.
 * 
 */
@Deprecated
public class ExecutionContextWrapper extends ContextWrapper<IExecutionContext> implements IExecutionContext
{
	
	public ExecutionContextWrapper(IExecutionContext c)
	{
		// The argument goes to the ContextWrapper constructor unchanged.
		super(c);
	}
	
	public String getLogSpaces()
	{
		return c.getLogSpaces();
	}
	
	public String getSubLogSpaces()
	{
		return c.getSubLogSpaces();
	}
	
	public String getParentLogSpaces()
	{
		return c.getParentLogSpaces();
	}
	
	public void debugEntering()
	{
		// The wrapper keeps no debug level of its own, so entering and exiting pairs are counted
		// entirely by c.
		c.debugEntering();
	}
	
	public void debugEntering(String msg)
	{
		c.debugEntering(msg);
	}
	
	public void debug(String msg)
	{
		c.debug(msg);
	}
	
	public void debugSub(String msg)
	{
		c.debugSub(msg);
	}
	
	public void debugParent(String msg)
	{
		c.debugParent(msg);
	}
	
	public void debugExiting()
	{
		c.debugExiting();
	}
	
	public void debugExiting(String msg)
	{
		c.debugExiting(msg);
	}
	
	public boolean isDebugEnabled()
	{
		return c.isDebugEnabled();
	}
	
	public IExecutionResult execute() throws MExecutionException
	{
		// No reference to this wrapper is passed on, so overrides in a subclass of the wrapper are
		// not visible to whatever c.execute runs.
		return c.execute();
	}
	
	public void init() throws MExecutionException
	{
		c.init();
	}
	
	public Object setCachedData(IAddon addon, Object value)
	{
		// Cached values are stored through c, so reading them through the wrapper or directly
		// through c gives the same results.
		return c.setCachedData(addon, value);
	}
	
	public Object getCachedData(IAddon addon)
	{
		return c.getCachedData(addon);
	}
	
	public boolean hasCachedData(IAddon addon)
	{
		return c.hasCachedData(addon);
	}
	
	public Object resetCachedData(IAddon addon)
	{
		return c.resetCachedData(addon);
	}
	
	public void resetCachedData()
	{
		c.resetCachedData();
	}
	
	public Appendable getOut()
	{
		return c.getOut();
	}
	
	public Appendable getErr()
	{
		return c.getErr();
	}
	
	public ExtPropertySource getCachedPropertySource(Object src)
	{
		return c.getCachedPropertySource(src);
	}
	
	public ExtPropertySource getCachedPropertySource(Object src, Class<?> defaultSrcType)
	{
		return c.getCachedPropertySource(src, defaultSrcType);
	}
	
	public Object getReadBase()
	{
		return c.getReadBase();
	}
	
	public Object getWriteBase()
	{
		return c.getWriteBase();
	}
	
	public IExecutionContext getRootContext()
	{
		// The root comes from c unwrapped, so code that climbs to the root leaves this wrapper
		// behind.
		return c.getRootContext();
	}
	
	public MExecutionContext<Object> getSubContextForNewBases(Object newBases)
	{
		// Sub contexts are created by c and returned without wrapping, so subclass overrides do
		// not carry over to them.
		return c.getSubContextForNewBases(newBases);
	}
	
	public MInOutExecutionContext<Object, Object> getSubContextForNewBases(Object newReadBase, Object newWriteBase)
	{
		return c.getSubContextForNewBases(newReadBase, newWriteBase);
	}
	
	public MInOutExecutionContext<Object, Object> getSubContextForNewVariables()
	{
		return c.getSubContextForNewVariables();
	}
	
}
