/*
 * Unchecked counterpart of the internal rule exception: a RuntimeException that carries an
 * MRulesExceptionInfoBlock, so it can cross methods that do not declare checked rule exceptions.
 * Raw code and message strings become a DynamicMessageCode inside a MessageInfo. That MessageInfo,
 * like the UtilsException input, reaches the four-argument constructor that computes the message
 * and block. IMRulesException input reuses its message and block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

public class MRuleInternalRuntimeException extends RuntimeException implements IMRulesException {
	private static final long serialVersionUID = 9210048952208878529L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MRuleInternalRuntimeException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MRuleInternalRuntimeException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * RuntimeException accepts a Throwable cause, so the result of Utils.getCause is passed
	 * without a cast. Only a src of exactly this class is unwrapped.
	 */
	public MRuleInternalRuntimeException(final IMRulesException src) {
		super(src.getMessage(), Utils.getCause(src, MRuleInternalRuntimeException.class));
		this.infoBlock =  src.getInfoBlock();
	}


	public MRuleInternalRuntimeException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), Utils.getCause(src, MRuleInternalRuntimeException.class));
		this.infoBlock =   src.getInfoBlock().clone(o);
	}


	public MRuleInternalRuntimeException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MRuleInternalRuntimeException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MRuleInternalRuntimeException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	/**
	 * Message and block are derived from the same code, object and cause; o and cause are null
	 * when a shorter overload calls this.
	 */
	public MRuleInternalRuntimeException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	/**
	 * Builds a MessageInfo around a DynamicMessageCode from code and msg. The following overloads
	 * add a cause, an object or both before delegating.
	 */
	public MRuleInternalRuntimeException(final String code, final String msg) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)));
	}


	public MRuleInternalRuntimeException(final String code, final String msg, final Exception cause) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), cause);
	}	


	public MRuleInternalRuntimeException(final String code, final String msg, final IMRulesObject o) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), o);
	}	


	public MRuleInternalRuntimeException(final String code, final String msg, final IMRulesObject o, final Exception cause) {
		this(new MessageInfo(new MessageCode.DynamicMessageCode(code, msg)), o, cause);
	}


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
