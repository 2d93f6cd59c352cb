package com.dalnevan.mrules.context.execute;

import com.dalnevan.mrules.set.IMRuleExecutionSet;

/**
 * Execution context abstraction to use with two structure interface.
 */
public class MInOutExecutionContext<I, O> extends MExecutionContext<I> {

	/** MRULES_BASE_RESULT structure provided by client. */
	private O output;

	/**
	 * Input and output stay null until they are set through the setters or another constructor.
	 */
	public MInOutExecutionContext() {
		super();
	}

	/**
	 * Creates a new MInOutExecutionContext and initializes logging.
	 * 
	 * @param loggerName the optional logger name
	 */
	public MInOutExecutionContext(final String loggerName) {
		super(loggerName);
	}

	/**
	 * Creates a new MInOutExecutionContext and initializes executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 */
	public MInOutExecutionContext(final IMRuleExecutionSet executionSet) {
		super(executionSet);
	}

	/**
	 * Creates a new MInOutExecutionContext and initializes logging and
	 * executionSet.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param loggerName the optional logger name
	 */
	public MInOutExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName) {
		super(executionSet, loggerName);
	}

	/**
	 * Creates a new MInOutExecutionContext and initializes executionSet, input
	 * and output.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param input the I structure provided by client.
	 * @param output the O structure provided by client.
	 */
	public MInOutExecutionContext(final IMRuleExecutionSet executionSet, final I input, final O output) {
		// The parent stores the input; only the output is kept here.
		super(executionSet, input);
		this.output = output;
	}

	/**
	 * Creates a new MInOutExecutionContext and initializes logging,
	 * executionSet, input and output.
	 * 
	 * @param executionSet the execution set to use by default
	 * @param loggerName the optional logger name
	 * @param input the I structure provided by client.
	 * @param output the O structure provided by client.
	 */
	public MInOutExecutionContext(final IMRuleExecutionSet executionSet, final String loggerName, final I input,
			final O output) {
		super(executionSet, loggerName, input);
		this.output = output;
	}

	/**
	 * MRULES utility : get the MRULES_BASE_RESULT structure provided by client.
	 * 
	 * @return the O (generic type) MRULES RESULT base structure
	 */
	public O getOutput() {
		return output;
	}

	/**
	 * MRULES utility : set the MRULES_BASE_RESULT structure provided by client.
	 * 
	 * @param output the O (generic type) MRULES RESULT base structure
	 */
	public void setOutput(final O output) {
		this.output = output;
	}

	/**
	 * Only writes are redirected. getReadBase is inherited and still returns the input, so rules
	 * read the input and write the output. A null output gives a null write base.
	 */
	@Override
	public Object getWriteBase() {
		return output;
	}
}
