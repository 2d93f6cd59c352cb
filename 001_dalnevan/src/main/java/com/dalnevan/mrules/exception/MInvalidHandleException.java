/*
 * Reports an invalid object handle as a javax.rules InvalidHandleException that carries an
 * MRulesExceptionInfoBlock. Most constructors funnel into the four-argument MessageInfo form,
 * which computes the message and block from the code, object and cause. The two IMRulesException
 * forms instead reuse an existing exception's message and its block, either as is or through
 * clone(o).
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.InvalidHandleException;

public class MInvalidHandleException extends InvalidHandleException implements IMRulesException {
	private static final long serialVersionUID = -6573875467404549883L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MInvalidHandleException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MInvalidHandleException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * Example: wrapping an MInvalidHandleException whose cause is an IOException gives a new one
	 * with that IOException as its cause. Wrapping an MExecutionException makes the
	 * MExecutionException itself the cause.
	 */
	public MInvalidHandleException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MInvalidHandleException.class));
		this.infoBlock = src.getInfoBlock();
	}


	public MInvalidHandleException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MInvalidHandleException.class));
		this.infoBlock = src.getInfoBlock().clone(o);
	}


	public MInvalidHandleException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MInvalidHandleException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MInvalidHandleException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	/**
	 * Superclass message and info block both come from the same code, object and cause, so any of
	 * them may be null here.
	 */
	public MInvalidHandleException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	

	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
