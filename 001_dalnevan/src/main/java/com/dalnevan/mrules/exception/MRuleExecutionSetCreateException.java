/*
 * Reports failures while creating a rule execution set, as a javax.rules admin
 * RuleExecutionSetCreateException that carries an MRulesExceptionInfoBlock. MessageInfo and
 * UtilsException input ends in the four-argument constructor, which derives both the message and
 * the block. IMRulesException input reuses the source's message and block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.admin.RuleExecutionSetCreateException;

public class MRuleExecutionSetCreateException extends RuleExecutionSetCreateException implements IMRulesException {
	private static final long serialVersionUID = 4099598435258297115L;

	private final MRulesExceptionInfoBlock infoBlock;


	/**
	 * The UtilsException supplies the message code and also becomes the cause; no object is
	 * attached.
	 */
	public MRuleExecutionSetCreateException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MRuleExecutionSetCreateException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * A src of exactly this class is unwrapped to its cause so that identical layers do not stack.
	 * Other IMRulesException types become the cause. The block is shared with src.
	 */
	public MRuleExecutionSetCreateException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleExecutionSetCreateException.class));
		this.infoBlock = src.getInfoBlock();
	}


	public MRuleExecutionSetCreateException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleExecutionSetCreateException.class));
		this.infoBlock = src.getInfoBlock().clone(o);
	}


	public MRuleExecutionSetCreateException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MRuleExecutionSetCreateException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MRuleExecutionSetCreateException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	/**
	 * Called with nulls for o and cause by the shorter overloads. The message text and the new
	 * block are computed from the same three arguments.
	 */
	public MRuleExecutionSetCreateException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
