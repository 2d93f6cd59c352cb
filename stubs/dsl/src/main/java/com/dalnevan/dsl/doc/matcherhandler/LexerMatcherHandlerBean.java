// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.matcher.LexerMatcher;

/**
 * The matcher a handler draws.
 */
public class LexerMatcherHandlerBean {

  private final LexerMatcher matcher;

  public LexerMatcherHandlerBean(LexerMatcher matcher) {
    this.matcher = matcher;
  }

  public LexerMatcher getMatcher() {
    return matcher;
  }
}
