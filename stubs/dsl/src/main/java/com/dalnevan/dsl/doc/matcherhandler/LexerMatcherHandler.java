// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc.matcherhandler;

/**
 * Draws a kind of lexer matcher in the documentation.
 */
public interface LexerMatcherHandler {

  /**
   * What a matcher is drawn for. The stand-in names none.
   */
  enum Mode {
  }
}
