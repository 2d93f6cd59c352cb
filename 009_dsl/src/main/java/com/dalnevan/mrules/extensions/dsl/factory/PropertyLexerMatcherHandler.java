/*
 * Draws a PropertyLexerMatcher in the generated syntax documentation as a parallel group listing
 * each of its scheme labels, or an empty group when it has none.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.matcherhandler.DefaultLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandlerBean;

import java.util.List;

public class PropertyLexerMatcherHandler extends DefaultLexerMatcherHandler {

  @Override
  protected void internalUpdateScheme(final LexerMatcherHandlerBean bean, final SyntaxicScheme scheme) {
    scheme.openParallelMode(false, false);
    // The bean's matcher must be a PropertyLexerMatcher, or this cast throws.
    final List<String> schemeLabels = ((PropertyLexerMatcher) bean.getMatcher()).getSchemeLabels();
    if (schemeLabels != null) {
      for (String schemeLabel : schemeLabels) {
        scheme.addElement(schemeLabel, true);
      }
    }
    scheme.closeMode();
  }
}
