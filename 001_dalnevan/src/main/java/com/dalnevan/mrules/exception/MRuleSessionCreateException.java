/*
 * Reports a failure to create a rule session as a javax.rules RuleSessionCreateException that
 * carries an MRulesExceptionInfoBlock. UtilsException and MessageInfo input ends in the
 * four-argument constructor, which computes the message and a new block from the code, object and
 * cause. IMRulesException input copies the message from src and takes over its block or a clone
 * made with an object.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.RuleSessionCreateException;

public class MRuleSessionCreateException extends RuleSessionCreateException implements IMRulesException {
	private static final long serialVersionUID = -6573875467404549883L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MRuleSessionCreateException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MRuleSessionCreateException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * A src of exactly this class is unwrapped to its cause; any other IMRulesException is kept as
	 * the cause. The cast fits the superclass's Exception-typed cause.
	 */
	public MRuleSessionCreateException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleSessionCreateException.class));

		this.infoBlock =  src.getInfoBlock();
	}


	/**
	 * Takes the block that src's block returns from clone(o); the one-argument form keeps src's
	 * own block.
	 */
	public MRuleSessionCreateException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MRuleSessionCreateException.class));

		this.infoBlock =  src.getInfoBlock().clone(o);
	}


	public MRuleSessionCreateException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MRuleSessionCreateException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MRuleSessionCreateException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	public MRuleSessionCreateException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}	
}
