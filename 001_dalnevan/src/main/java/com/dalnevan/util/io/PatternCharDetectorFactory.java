package com.dalnevan.util.io;

import java.util.regex.Pattern;

/**
 * Makes a new {@link PatternCharDetector} for each text to read, as each one keeps the state of
 * its text.
 */
public class PatternCharDetectorFactory {

  private Pattern pattern;

  private boolean stopAtWhiteSpace;

  private Character escapeChar;

  public PatternCharDetectorFactory() {
    super();
  }

  public CharDetector detector() {
    return new PatternCharDetector(getEscapeChar(), isStopAtWhiteSpace(), getPattern());
  }

  public Pattern getPattern() {
    return pattern;
  }

  public void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  public boolean isStopAtWhiteSpace() {
    return stopAtWhiteSpace;
  }

  public void setStopAtWhiteSpace(boolean stopAtWhiteSpace) {
    this.stopAtWhiteSpace = stopAtWhiteSpace;
  }

  /**
   * @return the escape character, or null for none
   */
  public Character getEscapeChar() {
    return escapeChar;
  }
}
