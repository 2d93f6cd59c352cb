// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.io.AdvancedReader;

import java.io.Serializable;
import java.util.List;

/**
 * A matcher judging its text one character at a time. The stand-in's own grammars feed it no
 * characters, so its marks stay where the source stood when it was made.
 */
public abstract class AbstractGenericTextMatcher implements Matcher, Serializable {

  private static final long serialVersionUID = 1L;

  private final LexerParser parser;

  private final int startMark;

  protected AbstractGenericTextMatcher(LexerParser parser) {
    this.parser = parser;
    this.startMark = parser.getSource().getMark();
  }

  /**
   * @return the answer for the text read so far, c being its last character
   */
  protected abstract MatchResult internalMatch(char c);

  protected abstract List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) throws DslException;

  @Override
  public int getStartMark() {
    return startMark;
  }

  @Override
  public int getEffectiveStartMark() {
    return startMark;
  }

  @Override
  public int getEndMark() {
    return startMark;
  }

  @Override
  public AdvancedReader getSource() {
    return parser.getSource();
  }

  @Override
  public ParsingContext getParsingContext() {
    return parser.getParsingContext();
  }
}
