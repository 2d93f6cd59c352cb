package com.dalnevan.util;

/**
 * Error while reading an XML document, with the line where it was found when it is known.
 */
public class XMLUtilsException extends UtilsException {

  private static final long serialVersionUID = 1L;

  private final Integer line;

  public XMLUtilsException(MessageInfo messageInfo) {
    this(messageInfo, (Integer) null);
  }

  public XMLUtilsException(MessageInfo messageInfo, Integer line) {
    super(messageInfo);
    this.line = line;
  }

  public XMLUtilsException(MessageInfo messageInfo, Throwable cause) {
    this(messageInfo, null, cause);
  }

  public XMLUtilsException(MessageInfo messageInfo, Integer line, Throwable cause) {
    super(messageInfo, cause);
    this.line = line;
  }

  public Integer getLine() {
    return line;
  }
}
