package com.dalnevan.util;

import java.io.Serializable;

/**
 * A message code with the arguments of one occurrence, and the line of the source it refers to,
 * if any.
 */
public class MessageInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final MessageCode code;

  private final Object[] args;

  private Integer line;

  public MessageInfo(MessageCode code, Object... args) {
    this.code = code;
    this.args = args;
  }

  public String getMessage() {
    final String message = code.getMessage(args);
    return line == null ? message : message + " (line " + line + ")";
  }

  public MessageCode getMessageCode() {
    return code;
  }

  public MessageInfo addLineNumber(Integer line) {
    this.line = line;
    return this;
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
