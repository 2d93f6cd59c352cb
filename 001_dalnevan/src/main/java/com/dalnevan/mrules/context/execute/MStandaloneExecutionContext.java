package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Execution context abstraction for standalone execution.
 */
public class MStandaloneExecutionContext extends AbstractExecutionContext {

	/**
	 * There is no client structure in this context.
	 */
	public MStandaloneExecutionContext() {
		super();
	}

	/**
	 * Creates a new MStandaloneExecutionContext and initializes logging.
	 * 
	 * @param loggerName the optional logger name
	 */
	public MStandaloneExecutionContext(final String loggerName) {
		super(loggerName);
	}

	/**
	 * Creates a new MStandaloneExecutionContext and initializes executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 */
	public MStandaloneExecutionContext(final IMRuleExecutionSet executionSet) {
		super(executionSet);
	}

	/**
	 * Creates a new MStandaloneExecutionContext and initializes logging and
	 * executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param loggerName the optional logger name
	 */
	public MStandaloneExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName) {
		super(executionSet, loggerName);
	}

	/**
	 * Both bases are null and both base types are void.class, so rules have no structure to read
	 * or write.
	 */
	@Override
	public Object getReadBase() {
		return null;
	}

	@Override
	public Object getWriteBase() {
		return null;
	}

	@Override
	public Class<?> getReadBaseType() {
		return void.class;
	}

	@Override
	public Class<?> getWriteBaseType() {
		return void.class;
	}
}
