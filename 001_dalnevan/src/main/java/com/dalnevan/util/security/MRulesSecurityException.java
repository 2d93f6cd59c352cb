package com.dalnevan.util.security;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

/**
 * Thrown when a security manager forbids an operation, or cannot be built or changed.
 */
public class MRulesSecurityException extends UtilsException {

	private static final long serialVersionUID = 1L;

	public MRulesSecurityException(MessageInfo messageInfo) {
		super(messageInfo);
	}

	public MRulesSecurityException(MessageInfo messageInfo, Throwable cause) {
		super(messageInfo, cause);
	}
}
