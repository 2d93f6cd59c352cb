/*
 * Marks failures raised while evaluating a condition as a subtype of MExecutionException. Each
 * constructor forwards to the matching MExecutionException constructor or to its own
 * three-argument form, which builds the message, cause and info block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

public class MConditionEvaluationException extends MExecutionException {
	private static final long serialVersionUID = 9210048952208878529L;


	public MConditionEvaluationException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MConditionEvaluationException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * Unwrapping is decided by an exact match with MExecutionException, not with this class.
	 * Wrapping an MConditionEvaluationException in another one therefore keeps the inner one as
	 * the cause.
	 */
	public MConditionEvaluationException(final IMRulesException src) {
		super(src);
	}


	public MConditionEvaluationException(final IMRulesException src, final IMRulesObject o) {
		super(src, o);
	}


	public MConditionEvaluationException(final MessageInfo messageCode) {
		super(messageCode);
	}


	public MConditionEvaluationException(final MessageInfo messageCode, final Exception cause) {
		super(messageCode, cause);
	}


	public MConditionEvaluationException(final MessageInfo messageCode, final IMRulesObject o) {
		super(messageCode, o);
	}


	public MConditionEvaluationException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(messageCode, o, cause);
	}	
}
