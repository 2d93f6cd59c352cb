package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;

/**
 * Unchecked carrier so a UtilsException can pass through APIs that cannot declare it.
 */
public class RuntimeUtilsException extends RuntimeException {

  /**
   * Serial ID
   */
  private static final long serialVersionUID = 1362728815713285851L;

  /**
   * Constructeur seul.
   * 
   * @param e Exception originale
   */
  public RuntimeUtilsException(UtilsException e) {
    // The message is copied from the wrapped exception, which is kept as the cause.
    super(e.getMessage(), e);
  }

  /**
   * Constructeur seul.
   * 
   * @param msg Message
   * @param cause Cause
   */
  public RuntimeUtilsException(String msg, Exception cause) {
    super(msg, cause);
  }

  @Override
  public Exception getCause() {
    return (Exception) super.getCause();
  }
}
