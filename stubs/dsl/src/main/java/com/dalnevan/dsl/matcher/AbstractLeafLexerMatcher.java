// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.lexer.LexerParser;

import java.io.Serializable;

/**
 * A lexer matcher made of no other matcher. Two leaves are equal when they are of the same class
 * and the subclass finds them equal.
 */
public abstract class AbstractLeafLexerMatcher implements LexerMatcher, Serializable {

  private static final long serialVersionUID = 1L;

  /** @return a new matcher for one match of this leaf */
  public abstract Matcher getMatcher(LexerParser lp);

  protected abstract int internalLeafHashCode();

  /** @param obj a leaf of the same class as this one */
  protected abstract boolean internalLeafEquals(AbstractLeafLexerMatcher obj);

  @Override
  public int hashCode() {
    return 31 * getClass().hashCode() + internalLeafHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && internalLeafEquals((AbstractLeafLexerMatcher) obj);
  }
}
