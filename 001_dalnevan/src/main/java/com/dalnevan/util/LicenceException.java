package com.dalnevan.util;

/**
 * Thrown when the licence is missing, invalid, expired or doesn't cover what is used. Unchecked,
 * as the checks run in static blocks.
 */
public class LicenceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public LicenceException(MessageInfo messageInfo) {
    super(messageInfo.getMessage());
  }

  public LicenceException(MessageInfo messageInfo, Throwable cause) {
    super(messageInfo.getMessage(), cause);
  }
}
