// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc;

import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;

/**
 * Gives the documentation the data of each element of a grammar, and a renderable for each
 * value shown.
 */
public interface RenderingDataBuilder {

  /**
   * @param lexerParser null where no text is parsed, as for the stand-in's documentation
   * @param anonymous true for a lexer declared without a name inside another one
   */
  Object buildRenderingData(Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean anonymous);

  Object buildRenderingData(Grammar grammar, LexerBlock block, LexerParser lexerParser);

  Object buildRenderingData(Grammar grammar, LexerMatcher matcher, LexerParser lexerParser, LexerMatcherHandler.Mode mode);

  Renderable buildRenderable(Grammar grammar, Object toRender);
}
