/*
 * Marks failures raised while running an action as a subtype of MExecutionException. Each
 * constructor forwards to the matching MExecutionException constructor or to its own
 * three-argument form, so the message, cause and info block are all built there.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

public class MActionExecutionException extends MExecutionException {
	private static final long serialVersionUID = -8223165634154897306L;


	public MActionExecutionException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MActionExecutionException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * The superclass compares src's class with MExecutionException exactly. An MExecutionException
	 * src is unwrapped to its cause, while an MActionExecutionException src is kept as the cause.
	 */
	public MActionExecutionException(final IMRulesException src) {
		super(src);
	}


	public MActionExecutionException(final IMRulesException src, final IMRulesObject o) {
		super(src, o);
	}


	public MActionExecutionException(final MessageInfo messageCode) {
		super(messageCode);
	}


	public MActionExecutionException(final MessageInfo messageCode, final Exception cause) {
		super(messageCode, cause);
	}


	public MActionExecutionException(final MessageInfo messageCode, final IMRulesObject o) {
		super(messageCode, o);
	}


	public MActionExecutionException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(messageCode, o, cause);
	}	
}
