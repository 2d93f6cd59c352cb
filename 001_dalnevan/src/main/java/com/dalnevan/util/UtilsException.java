/*
 * Checked exception whose message text is fixed at construction from its MessageInfo, so a line
 * number added to that info later leaves getMessage() unchanged but does change
 * getMessageInfo().getMessage().
 */
package com.dalnevan.util;

import com.dalnevan.util.MessageCode.DynamicMessageCode;

/**
 * Checked exception of the util layer, carrying its message as a {@link MessageInfo}.
 */
public class UtilsException extends Exception {

  private static final long serialVersionUID = 1L;

  private final MessageInfo messageInfo;

  public UtilsException(MessageInfo messageInfo) {
    super(messageInfo.getMessage());
    this.messageInfo = messageInfo;
  }

  public UtilsException(MessageInfo messageInfo, Throwable cause) {
    super(messageInfo.getMessage(), cause);
    this.messageInfo = messageInfo;
  }

  /** Wraps another, keeping its message. */
  public UtilsException(UtilsException e) {
    // Shares the wrapped exception's MessageInfo and keeps that exception as the cause.
    this(e.getMessageInfo(), e);
  }

  /**
   * With no arguments, the text is used as is and never run through MessageFormat.
   */
  public UtilsException(String code, String message) {
    this(new MessageInfo(new DynamicMessageCode(code, message)));
  }

  public UtilsException(String code, String message, Exception e) {
    this(new MessageInfo(new DynamicMessageCode(code, message)), e);
  }

  public MessageInfo getMessageInfo() {
    return messageInfo;
  }
}
