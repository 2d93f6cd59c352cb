/*
 * Reports internal engine errors as a checked javax.rules RuleException that carries an
 * MRulesExceptionInfoBlock. Besides the MessageInfo, UtilsException and IMRulesException
 * constructors, it accepts a raw code and message string. These are turned into a
 * DynamicMessageCode inside a MessageInfo and then follow the MessageInfo path. The four-argument
 * MessageInfo constructor computes the message and builds the block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.RuleException;

public class MRuleInternalException extends RuleException implements IMRulesException {
	private static final long serialVersionUID = 9210048952208878529L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MRuleInternalException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MRuleInternalException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * A src of exactly MRuleInternalException is unwrapped to its cause; any other
	 * IMRulesException becomes the cause. The block instance is reused from src.
	 */
	public MRuleInternalException(final IMRulesException src) {
		super(src.getMessage(), Utils.getCause(src, MRuleInternalException.class));
		this.infoBlock =  src.getInfoBlock();
	}


	/**
	 * Reuses src's message and cause handling. The block is the one that src's block returns from
	 * clone(o).
	 */
	public MRuleInternalException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), Utils.getCause(src, MRuleInternalException.class));
		this.infoBlock =   src.getInfoBlock().clone(o);
	}


	public MRuleInternalException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MRuleInternalException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MRuleInternalException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	public MRuleInternalException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	/**
	 * Wraps code and msg in a DynamicMessageCode and a MessageInfo, then follows the MessageInfo
	 * constructors. The three overloads below do the same, adding a cause, an object or both.
	 */
	public MRuleInternalException(final String code, final String msg) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)));
	}


	public MRuleInternalException(final String code, final String msg, final Exception cause) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), cause);
	}	


	public MRuleInternalException(final String code, final String msg, final IMRulesObject o) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), o);
	}	


	public MRuleInternalException(final String code, final String msg, final IMRulesObject o, final Exception cause) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), o, cause);
	}


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
