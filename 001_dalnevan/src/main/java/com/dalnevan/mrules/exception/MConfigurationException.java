/*
 * Reports configuration failures as a javax.rules ConfigurationException that carries an
 * MRulesExceptionInfoBlock. The constructors reduce to two bases. The four-argument MessageInfo
 * form computes the message and builds a new block from the same code, object and cause. The
 * IMRulesException forms reuse the message and block of an existing exception.
 */
package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.ConfigurationException;

public class MConfigurationException extends ConfigurationException implements IMRulesException {
	private static final long serialVersionUID = 4099598435258297115L;

	private final MRulesExceptionInfoBlock infoBlock;


	/**
	 * Uses the UtilsException's MessageInfo as the message code and the UtilsException itself as
	 * the cause, with no object.
	 */
	public MConfigurationException(final UtilsException src) {
		this(src.getMessageInfo(), src);
	}	


	public MConfigurationException(final UtilsException src, final IMRulesObject o) {
		this(src.getMessageInfo(), o, src);
	}


	public MConfigurationException(final IMRulesException src) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MConfigurationException.class));
		this.infoBlock = src.getInfoBlock();
	}	


	/**
	 * The one-argument form keeps src's block instance. This form instead stores the block that
	 * src's block returns from clone(o).
	 */
	public MConfigurationException(final IMRulesException src, final IMRulesObject o) {
		super(src.getMessage(), 
				(Exception)Utils.getCause(src, MConfigurationException.class));
		this.infoBlock =  src.getInfoBlock().clone(o);
	}	


	public MConfigurationException(final MessageInfo messageCode) {
		this(messageCode, null, null);
	}


	public MConfigurationException(final MessageInfo messageCode, final Exception cause) {
		this(messageCode, null, cause);
	}


	public MConfigurationException(final MessageInfo messageCode, final IMRulesObject o) {
		this(messageCode, o, null);
	}


	public MConfigurationException(final MessageInfo messageCode, final IMRulesObject o, final Exception cause) {
		super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
		this.infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
	}	


	@Override
	public MRulesExceptionInfoBlock getInfoBlock() {
		return this.infoBlock;
	}
}
