package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Execution context abstraction to use.
 * 
 * @param <I> type of the input structure provided by client
 */
public class MExecutionContext<I> extends AbstractExecutionContext {

	/** MRULES_BASE_INPUT structure provided by client. */
	private I input;

	/**
	 * Input stays null until setInput is called, so both bases read as null until then.
	 */
	public MExecutionContext() {
		super();
	}

	/**
	 * Creates a new MExecutionContext and initializes logging.
	 * 
	 * @param loggerName the optional logger name
	 */
	public MExecutionContext(final String loggerName) {
		super(loggerName);
	}

	/**
	 * Creates a new MExecutionContext and initializes executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 */
	public MExecutionContext(final IMRuleExecutionSet executionSet) {
		super(executionSet);
	}

	/**
	 * Creates a new MExecutionContext and initializes logging and
	 * executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param loggerName the optional logger name
	 */
	public MExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName) {
		super(executionSet, loggerName);
	}

	/**
	 * Creates a new MExecutionContext and initializes executionSet and input.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param input I the MRULES_BASE_INPUT structure provided by client.
	 */
	public MExecutionContext(final IMRuleExecutionSet executionSet, final I input) {
		super(executionSet);
		this.input = input;
	}

	/**
	 * Creates a new MExecutionContext and initializes logging, executionSet and
	 * input.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param loggerName the optional logger name
	 * @param input I the MRULES_BASE_INPUT structure provided by client.
	 */
	public MExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName, final I input) {
		super(executionSet, loggerName);
		this.input = input;
	}

	/**
	 * MRULES utility : get the MRULES_BASE_INPUT structure provided by client.
	 * 
	 * @return the I (generic type) MRULES INPUT base structure
	 */
	public I getInput() {
		return input;
	}

	/**
	 * MRULES utility : set the MRULES_BASE_INPUT structure provided by client.
	 * 
	 * @param input the I (generic type) MRULES INPUT base structure
	 */
	public void setInput(final I input) {
		this.input = input;
	}

	/**
	 * Rules read straight from the client input structure.
	 */
	@Override
	public Object getReadBase() {
		return input;
	}

	/**
	 * Writes go to the same object as reads, so rule results change the input in place.
	 * MInOutExecutionContext overrides only this method to keep them apart.
	 */
	@Override
	public Object getWriteBase() {
		return input;
	}
}
