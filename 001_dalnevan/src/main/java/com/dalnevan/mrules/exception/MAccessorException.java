/*
 * Wraps rule-engine failures in a RuleExecutionException that also carries an
 * MRulesExceptionInfoBlock. Every constructor ends in one of three paths: the four-argument
 * MessageInfo form computes the message and builds a new block from the code, an optional object
 * and an optional cause. The IMRulesException forms reuse an existing exception's message and
 * block. The UtilsException forms take that exception's MessageInfo and keep the UtilsException as
 * the cause.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.RuleExecutionException;

public class MAccessorException extends RuleExecutionException implements IMRulesException {
	private static final long serialVersionUID = 9210048952208878529L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MAccessorException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MAccessorException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * An MAccessorException src is unwrapped to its own cause, so the chain does not gain a second
	 * MAccessorException layer. Any other IMRulesException becomes the cause itself. This form
	 * keeps the same block instance that src holds.
	 */
	public MAccessorException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MAccessorException.class));
		this.infoBlock = src.getInfoBlock();
	}


	public MAccessorException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MAccessorException.class));
		this.infoBlock = src.getInfoBlock().clone(o);
	}


	public MAccessorException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MAccessorException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MAccessorException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	public MAccessorException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
