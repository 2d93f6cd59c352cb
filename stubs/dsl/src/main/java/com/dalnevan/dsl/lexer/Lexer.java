// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A named part of a grammar. In the stand-in a lexer is made of fixed words, any one of which it
 * accepts.
 */
public class Lexer implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  private final List<String> words;

  /** For the lexer types that the stand-in never builds. */
  Lexer() {
    this(null, Collections.<String>emptyList());
  }

  public Lexer(String name, List<String> words) {
    this.name = name;
    this.words = words;
  }

  public String getName() {
    return name;
  }

  public List<String> getWords() {
    return words;
  }

  @Override
  public String toString() {
    return name;
  }
}
