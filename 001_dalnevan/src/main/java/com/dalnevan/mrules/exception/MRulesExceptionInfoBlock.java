package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;

import java.io.Serializable;

/**
 * A class grouping the two first information needed to describe an exception
 * inside the rules engine : the IMRulesObject source of the exception and
 * the message information.
 * 
 * @see IMRulesObject
 * @see MessageInfo
 */
public class MRulesExceptionInfoBlock implements Serializable, Cloneable {

	private static final long serialVersionUID = 419033858352068558L;

	/** IMRulesObject.getName() */
	private String roName;

	/** IMRulesObject.getDebugInfo() */
	private String roDebugInfo;

	/**
	 * Default message, computed from exception's cause and MessageInfo if
	 * needed
	 */
	private String message;

	/** The MessageInfo describing this exception */
	private final MessageInfo messageInfo;

	/** The underlying exception if any */
	private final Exception cause;

	/**
	 * Create a new MRulesExceptionInfoBlock identifying the given IMRulesObject
	 * as the source of the exception. <br>
	 * 
	 * @param messageInfo message describing the exception
	 * @param ro the IMRulesObject, source of the exception, may be null
	 */
	public MRulesExceptionInfoBlock(MessageInfo messageInfo, IMRulesObject ro) {
		this(messageInfo, ro, null);
	}

	/**
	 * Create a new MRulesExceptionInfoBlock identifying the given IMRulesObject
	 * as the source of the exception. <br>
	 * 
	 * @param messageInfo the MESSAGE describing the exception <br>
	 * @param ro the IMRulesObject, source of the exception, may be null
	 * @param cause the original exception linked to this exception, may be null
	 */
	public MRulesExceptionInfoBlock(MessageInfo messageInfo, IMRulesObject ro, Exception cause) {

		this.messageInfo = messageInfo;
		// The message is built from the whole rule object. Only its name and debug info are kept
		// afterwards, never the object itself.
		this.message = computeMessage(messageInfo, ro, cause);
		this.cause = cause;

		if (ro != null) {
			this.roName = ro.getName();
			this.roDebugInfo = ro.getDebugInfo();
		}
	}

	/**
	 * Compute the message mixing the MessageInfo, inner exception and
	 * IMRulesObject.
	 * 
	 * @param messageInfo the MESSAGE describing the exception <br>
	 * @param ro the IMRulesObject, source of the exception, may be null
	 * @param cause the original exception linked to this exception, may be null
	 * @return the default exception message
	 */
	public static String computeMessage(MessageInfo messageInfo, IMRulesObject ro, Exception cause) {

		// The MessageInfo text comes first, then the name line and the debug info line. Each line
		// gets a leading newline only if text already exists. Example: text "Bad value", name "r1"
		// and null debug info give "Bad value\nRule Object Name : r1".
		String message = null;

		if (messageInfo != null) {
			message = messageInfo.getMessage();
		}

		if (ro != null) {

			if (messageInfo == null) {
				// This starts from an empty string so the rule object lines have something to
				// append to.
				message = ""; //$NON-NLS-1$
			}

			if (ro.getName() != null) {
				message += (message.length() == 0 ? "" : "\n") + "Rule Object Name : " + ro.getName(); //$NON-NLS-1$//$NON-NLS-2$
			}

			if (ro.getDebugInfo() != null) {
				message += (message.length() == 0 ? "" : "\n") + ro.getDebugInfo(); //$NON-NLS-1$//$NON-NLS-2$
			}
		}

		// If nothing was built, the cause's localized message is used, and if there is no cause,
		// "N/A". The cause's message can itself be null.
		if (message == null || message.length() == 0) {
			if (cause != null) {
				message = cause.getLocalizedMessage();
			}
			else {
				message = "N/A"; //$NON-NLS-1$
			}
		}

		return message;
	}

	@Override
	public MRulesExceptionInfoBlock clone() {
		try {
			// This is a shallow copy: messageInfo and cause are shared with the original.
			return (MRulesExceptionInfoBlock) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new MRuleInternalRuntimeException(
					new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + this.getClass() //$NON-NLS-1$//$NON-NLS-2$
							+ " failed.")), e); //$NON-NLS-1$
		}
	}

	/**
	 * Clone and initialize the exception information block with another
	 * IMRulesObject reference.
	 * 
	 * @param ro the parent IMRulesObject, may be null
	 * @return the initialized MRulesExceptionInfoBlock
	 */
	public MRulesExceptionInfoBlock clone(IMRulesObject ro) {
		MRulesExceptionInfoBlock newInfoBlock = clone();
		// messageInfo and cause are kept, while the message and rule object fields are recomputed
		// for the new object. A null ro clears both fields.
		newInfoBlock.message = computeMessage(this.messageInfo, ro, this.cause);
		newInfoBlock.roName = ro == null ? null : ro.getName();
		newInfoBlock.roDebugInfo = ro == null ? null : ro.getDebugInfo();
		return newInfoBlock;
	}

	/** @see IMRulesObject#getDebugInfo() */
	public String getRoDebugInfo() {
		return roDebugInfo;
	}

	/** @see IMRulesObject#getName() */
	public String getRoName() {
		return roName;
	}

	/**
	 * Get the default exception message, computed from exception's cause and
	 * MessageInfo if needed
	 * 
	 * @return The default exception message
	 */
	public String getMessage() {
		return message;
	}

	/** @return The MessageInfo describing this exception */
	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	/** @return The underlying exception if any */
	public Exception getCause() {
		return cause;
	}
}
