/*
 * Reports a requested rule session type that is not supported, as a javax.rules
 * RuleSessionTypeUnsupportedException that carries an MRulesExceptionInfoBlock. The UtilsException
 * and shorter MessageInfo constructors end in the four-argument form, where the message and block
 * are computed from the same code, object and cause. The IMRulesException forms reuse an existing
 * exception's message and its block or a clone of it.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.RuleSessionTypeUnsupportedException;

public class MRuleSessionTypeUnsupportedException extends RuleSessionTypeUnsupportedException implements IMRulesException {
	private static final long serialVersionUID = -6573875467404549883L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MRuleSessionTypeUnsupportedException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MRuleSessionTypeUnsupportedException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * Example: wrapping another MRuleSessionTypeUnsupportedException passes on its cause, so only
	 * one layer of this type remains. Wrapping a different IMRulesException makes that exception
	 * the cause.
	 */
	public MRuleSessionTypeUnsupportedException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleSessionTypeUnsupportedException.class));

		this.infoBlock =  src.getInfoBlock();
	}


	/**
	 * Stores the block produced by clone(o) on src's block rather than src's block instance.
	 */
	public MRuleSessionTypeUnsupportedException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleSessionTypeUnsupportedException.class));

		this.infoBlock =  src.getInfoBlock().clone(o);
	}


	public MRuleSessionTypeUnsupportedException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MRuleSessionTypeUnsupportedException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MRuleSessionTypeUnsupportedException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	/**
	 * Called with null o or cause by the shorter overloads.
	 */
	public MRuleSessionTypeUnsupportedException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}	
}
