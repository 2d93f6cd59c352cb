package com.dalnevan.util.io;

import java.util.regex.Pattern;

/**
 * Stops at a character the pattern matches, or at white space if asked. The escape character is
 * not a stop and makes the character after it none either.
 */
public class PatternCharDetector implements CharDetector {

  private final Character escapeChar;

  private final boolean stopAtWhiteSpace;

  private final Pattern pattern;

  private boolean escaped;

  /**
   * @param escapeChar the escape character, or null for none
   * @param stopAtWhiteSpace true to stop at white space
   * @param pattern matched against each character alone
   */
  public PatternCharDetector(Character escapeChar, boolean stopAtWhiteSpace, Pattern pattern) {
    this.escapeChar = escapeChar;
    this.stopAtWhiteSpace = stopAtWhiteSpace;
    this.pattern = pattern;
  }

  @Override
  public boolean detect(char c) {
    if (escaped) {
      escaped = false;
      return false;
    }
    if (escapeChar != null && escapeChar == c) {
      escaped = true;
      return false;
    }
    if (stopAtWhiteSpace && Character.isWhitespace(c)) {
      return true;
    }
    return pattern.matcher(String.valueOf(c)).matches();
  }
}
