// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.util.io.AdvancedReader;

/**
 * The match of one lexer matcher in a text. Marks are those of the source.
 */
public interface Matcher {

  /** @return the mark where matching began */
  int getStartMark();

  /** @return the mark where the matched text begins, after any leading white space */
  int getEffectiveStartMark();

  int getEndMark();

  AdvancedReader getSource();

  ParsingContext getParsingContext();

  /** Sets the matched value on the object being built. */
  void injectResult(Object object);

  LexerMatcher getLexerMatcher();
}
