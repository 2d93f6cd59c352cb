// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

/**
 * A text the grammar refuses, or a grammar that can't be read. The position, when known, is the
 * 1-based line and column of the refused text.
 */
public class DslException extends UtilsException {

  private static final long serialVersionUID = 1L;

  private final Integer line;

  private final Integer column;

  public DslException(UtilsException e) {
    super(e);
    this.line = null;
    this.column = null;
  }

  public DslException(MessageInfo messageInfo) {
    super(messageInfo);
    this.line = null;
    this.column = null;
  }

  public DslException(MessageInfo messageInfo, Throwable cause) {
    super(messageInfo, cause);
    this.line = null;
    this.column = null;
  }

  public DslException(MessageInfo messageInfo, int line, int column) {
    super(messageInfo);
    this.line = line;
    this.column = column;
  }

  /** @return the 1-based line, or null when unknown */
  public Integer getLine() {
    return line;
  }

  /** @return the 1-based column, or null when unknown */
  public Integer getColumn() {
    return column;
  }
}
