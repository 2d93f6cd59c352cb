/*
 * Base execution-time failure: a RuleExecutionException that carries an MRulesExceptionInfoBlock
 * and is extended by the action and condition exception types. The UtilsException and shorter
 * MessageInfo constructors all funnel into the four-argument form. The IMRulesException
 * constructors reuse another exception's message and block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.RuleExecutionException;

public class MExecutionException extends RuleExecutionException implements IMRulesException {
	private static final long serialVersionUID = -8223165634154897306L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MExecutionException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MExecutionException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * Utils.getCause compares src with MExecutionException exactly, even when a subclass
	 * constructor calls this. A src whose class is exactly MExecutionException yields its own
	 * cause. Any other class, subclasses included, becomes the cause itself.
	 */
	public MExecutionException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MExecutionException.class));
		this.infoBlock = src.getInfoBlock();

	}	


	public MExecutionException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MExecutionException.class));
		this.infoBlock = src.getInfoBlock().clone(o);
	}


	public MExecutionException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MExecutionException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MExecutionException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	/**
	 * A null o or cause comes from the shorter constructors. The message and the block are both
	 * derived from these same three values.
	 */
	public MExecutionException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
