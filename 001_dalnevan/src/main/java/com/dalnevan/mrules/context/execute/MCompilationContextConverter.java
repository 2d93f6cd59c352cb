/*
 * Presents a compilation context as an execution context so a sub-rule can run from its parent:
 * variables, log, logger name and execution set come from the wrapped context, and no read or
 * write base is offered.
 */
package com.dalnevan.mrules.context.execute;

import com.dalnevan.log.Log;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.util.TypedMap;

/**
 * Converter from compilation context intended to, compile sub-rules, to
 * execution context to, execute such sub-rule from parent one.
 */
public class MCompilationContextConverter extends AbstractExecutionContext {

	/**
	 * Related compilation context
	 */
	private final ICompilationContext compilationContext;

	/**
	 * Set on the first getRootContext call; it points to this instance when the wrapped context is
	 * its own root.
	 */
	private MCompilationContextConverter rootContext;

	public MCompilationContextConverter(ICompilationContext compilationContext) {
		this.compilationContext = compilationContext;
		this.setExecutionSet(compilationContext.getExecutionSet());
	}

	@Override
	public Object getReadBase() {
		return null;
	}

	@Override
	public Object getWriteBase() {
		return null;
	}

	@Override
	public TypedMap getVariables() {
		return this.compilationContext.getVariables();
	}

	@Override
	public Log getLog() {
		return this.compilationContext.getLog();
	}

	@Override
	public void setLoggerName(String loggerName) {
		if(this.compilationContext != null)
			this.compilationContext.setLoggerName(loggerName);
	}
	
	@Override
	public IExecutionContext getRootContext() {
		if(this.rootContext==null){
			ICompilationContext compilationRoot;
			// The identity check reuses this converter as the root when the compilation context is
			// its own root, rather than building a second wrapper around it.
			if((compilationRoot=this.compilationContext.getRootContext())==this.compilationContext){
				this.rootContext=this;
			} else {
				this.rootContext=new MCompilationContextConverter(compilationRoot);
			}
		}
		return this.rootContext;
	}

}
