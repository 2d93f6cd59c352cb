/*
 * Logging contract with six levels, trace to fatal: for each level a check of whether it is
 * enabled and two write methods, one of which also takes a throwable, plus the logger's name.
 */
package com.dalnevan.log;

/**
 * Logging facade, over slf4j, commons logging or java.util.logging (see {@link LogFactory}).
 */
public interface Log {

  /**
   * Level checks let a caller skip building a costly message.
   */
  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  boolean isFatalEnabled();

  void trace(String message);

  void trace(String message, Throwable throwable);

  void debug(String message);

  void debug(String message, Throwable throwable);

  void info(String message);

  void info(String message, Throwable throwable);

  void warn(String message);

  void warn(String message, Throwable throwable);

  void error(String message);

  void error(String message, Throwable throwable);

  void fatal(String message);

  void fatal(String message, Throwable throwable);

  String getName();
}
