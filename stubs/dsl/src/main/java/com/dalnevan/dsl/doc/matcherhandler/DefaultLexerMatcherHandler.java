// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;

/**
 * Draws a matcher as one label, its text. Subclasses draw their own matchers.
 */
public class DefaultLexerMatcherHandler implements LexerMatcherHandler {

  protected void internalUpdateScheme(LexerMatcherHandlerBean bean, SyntaxicScheme scheme) {
    scheme.addElement(String.valueOf(bean.getMatcher()), true);
  }
}
