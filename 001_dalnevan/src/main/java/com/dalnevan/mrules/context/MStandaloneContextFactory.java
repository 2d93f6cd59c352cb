package com.dalnevan.mrules.context;

import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MStandaloneCompilationContext;
import com.dalnevan.mrules.context.execute.MStandaloneExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;

/**
 * An empty implementation for {@link AbstractContextFactory}.<br>
 * It is meant to be used when the execution set manage everything.
 */
public class MStandaloneContextFactory extends AbstractContextFactory {

	/**
	 * The context factory identifier ("STANDALONECONTEXT").
	 */
	public static final String STANDALONECONTEXT_ID="STANDALONECONTEXT";

	/**
	 * 
	 */
	private static final long serialVersionUID = -1485338487680730224L;

	/**
	 * Default constructor.
	 */
	public MStandaloneContextFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getCompilationContext(com.dalnevan.mrules.context.compile.CompilationLevel)
	 */
	@Override
	public MStandaloneCompilationContext getCompilationContext(CompilationLevel level) throws MConfigurationException {
		// No configuration is required. The context carries only the execution set and level, and
		// no input or output type is resolved here.
		return new MStandaloneCompilationContext(getExecutionSet(), level);
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getExecutionContext()
	 */
	@Override
	public MStandaloneExecutionContext getExecutionContext() {
		// Also needs no configuration. It is bound only to the current execution set, which may be
		// null.
		return new MStandaloneExecutionContext(getExecutionSet());
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#clone()
	 */
	@Override
	public MStandaloneContextFactory clone() {
		// Nothing beyond the base clone, which unbinds the execution set.
		return (MStandaloneContextFactory) super.clone();
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.addon.IAddon#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return STANDALONECONTEXT_ID;
	}
}
