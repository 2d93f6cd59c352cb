// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * A grammar hook told when a lexer parser has finished. It does nothing by default.
 */
public class DefaultLexerParserListener implements Serializable {

  private static final long serialVersionUID = 1L;

  public void endParse(LexerParser parser) throws DslException {
    // Nothing to do by default
  }
}
