package com.dalnevan.util.io;

/**
 * Tells, character by character, where a piece of text ends.
 */
public interface CharDetector {

  /**
   * @return true when c ends the text: reading stops there
   */
  boolean detect(char c);
}
