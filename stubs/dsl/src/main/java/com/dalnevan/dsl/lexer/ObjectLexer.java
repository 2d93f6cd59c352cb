// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.matcher.Matcher;

import java.io.IOException;
import java.io.Serializable;

/**
 * A lexer building an object.
 */
public class ObjectLexer extends Lexer {

  private static final long serialVersionUID = 1L;

  /**
   * A grammar hook told of the steps of an object lexer. It does nothing by default.
   */
  public static class DefaultObjectLexerListener implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Called once the opening matcher has matched, with the object being built. */
    public void afterStartMatch(LexerParser parser, Matcher startMatcher, Object result) throws IOException {
      // Nothing to do by default
    }

    /** Called once a block of the lexer has been parsed, with the object being built. */
    public void afterBlock(LexerParser parser, LexerBlock block, Object result) {
      // Nothing to do by default
    }
  }
}
