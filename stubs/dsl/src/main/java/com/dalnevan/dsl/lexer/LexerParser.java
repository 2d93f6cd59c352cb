// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.io.AdvancedReader;

/**
 * The parse of one lexer in a text: what it built, where it began and ended, and the matchers
 * that opened and closed it. Marks are those of the source. The stand-in's own grammars parse
 * words alone, so it builds none.
 */
public interface LexerParser {

  Object getResult();

  ParsingContext getParsingContext();

  AdvancedReader getSource();

  /** @return the mark where the parse began, after any leading white space */
  int getEffectiveParseStartMark();

  int getParseEndMark();

  Matcher resolveStart();

  /** @return the closing matcher, or null when the lexer has none */
  Matcher resolveEnd();
}
