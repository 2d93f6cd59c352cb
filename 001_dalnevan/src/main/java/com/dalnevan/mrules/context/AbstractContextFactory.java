/*
 * Holds the shared state of a context factory addon: a compilation level, persisted through the
 * class annotation, and a bound execution set. The no-argument getCompilationContext hands the
 * stored level to the subclass's level-taking overload, so the level should be set first,
 * otherwise null is passed. A clone drops the execution set and must be bound again. Rendering
 * writes only the implementation id.
 */
package com.dalnevan.mrules.context;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.util.out.OuterWithLevel;

import java.io.IOException;

/**
 * Abstract minimal implementation of an {@link IContextFactory}
 */
@PersistantProperties(
	properties = {
		@PersistantProperty(property = "compilationLevel")
	})
public abstract class AbstractContextFactory extends AbstractAddon implements IContextFactory  {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3106184333943408273L;

	/**
	 * Holds the compilation level of this context
	 */
	private CompilationLevel level;
	
	/**
	 * Holds the execution set of this context
	 */
	private IMRuleExecutionSet executionSet;
	
	/**
	 * {@inheritDoc}
	 */
	public ICompilationContext getCompilationContext() throws MConfigurationException {
		// Passes null if setCompilationLevel was never called.
		return getCompilationContext(level);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractContextFactory clone() {
		AbstractContextFactory res = (AbstractContextFactory) super.clone();
		// The clone starts with no execution set and stays unbound until setExecutionSet is called
		// on it.
		res.executionSet = null;
		return res;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompilationLevel getCompilationLevel() {
		return level;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCompilationLevel(CompilationLevel level) {
		this.level = level;
	}

	/**
	 * {@inheritDoc}
	 */
	public IMRuleExecutionSet getExecutionSet() {
		return executionSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setExecutionSet(IMRuleExecutionSet executionSet) {
		this.executionSet = executionSet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toString(OuterWithLevel out) throws IOException {
		// Neither the level nor the execution set is written.
		out.write(getImplementationId());
	}
	
}
