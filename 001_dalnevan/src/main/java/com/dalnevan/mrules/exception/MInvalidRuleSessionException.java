/*
 * Reports an unusable rule session as a javax.rules InvalidRuleSessionException that carries an
 * MRulesExceptionInfoBlock. The UtilsException and shorter MessageInfo constructors all end in the
 * four-argument form, which computes the message and creates the block. The IMRulesException forms
 * copy the message from src and take over or clone its block.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.InvalidRuleSessionException;

public class MInvalidRuleSessionException extends InvalidRuleSessionException implements IMRulesException {
	private static final long serialVersionUID = -6573875467404549883L;

	private final MRulesExceptionInfoBlock infoBlock;


	public MInvalidRuleSessionException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MInvalidRuleSessionException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	/**
	 * Only a src of exactly this class is unwrapped to its cause; any other IMRulesException is
	 * kept as the cause. The cast matches the superclass's Exception-typed cause parameter.
	 */
	public MInvalidRuleSessionException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MInvalidRuleSessionException.class));
		this.infoBlock = src.getInfoBlock();
	}


	/**
	 * Stores the block returned by clone(o) on src's block, instead of the shared instance kept by
	 * the one-argument form.
	 */
	public MInvalidRuleSessionException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MInvalidRuleSessionException.class));
		this.infoBlock = src.getInfoBlock().clone(o);
	}


	public MInvalidRuleSessionException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MInvalidRuleSessionException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MInvalidRuleSessionException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	public MInvalidRuleSessionException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
