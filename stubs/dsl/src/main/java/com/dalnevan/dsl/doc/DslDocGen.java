// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc;

import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.util.UtilsException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the documentation of a grammar and hands it to the subclass to render. The model holds:
 * <ul>
 * <li>"grammarId": the id of the grammar;</li>
 * <li>"lexers": one map per lexer, in the grammar's order, with "renderingData" (from the
 * rendering data builder), "renderable" (the lexer's renderable), "words" (a renderable per
 * word) and "scheme" (the lexer's syntax scheme, drawn).</li>
 * </ul>
 */
public abstract class DslDocGen {

  /** How each kind of lexer matcher is drawn in a scheme. */
  public static final HandlersHolder<LexerMatcher, LexerMatcherHandler> MATCHER_HANDLERS = new HandlersHolder<>();

  private final Grammar grammar;

  protected DslDocGen(Grammar grammar) throws UtilsException {
    this.grammar = grammar;
  }

  protected abstract SyntaxicScheme newSyntaxicScheme();

  protected abstract void render(HashMap<String, Object> model, OutputStream os);

  protected abstract RenderingDataBuilder getRenderingDataBuilder();

  /**
   * Writes the documentation of the grammar to os.
   */
  public void generate(OutputStream os) {
    final RenderingDataBuilder builder = getRenderingDataBuilder();
    final List<HashMap<String, Object>> lexers = new ArrayList<>();
    for (final Lexer lexer : grammar.getLexers()) {
      final List<Renderable> words = new ArrayList<>();
      // A lexer accepts any one of its words, so its scheme offers them as alternatives.
      final SyntaxicScheme scheme = newSyntaxicScheme();
      scheme.openParallelMode(false, false);
      for (final String word : lexer.getWords()) {
        final Renderable renderable = builder.buildRenderable(grammar, word);
        words.add(renderable);
        scheme.addElement(renderable.renderForScheme(), true);
      }
      scheme.closeMode();

      final HashMap<String, Object> entry = new HashMap<>();
      entry.put("renderingData", builder.buildRenderingData(grammar, lexer, null, false));
      entry.put("renderable", builder.buildRenderable(grammar, lexer));
      entry.put("words", words);
      entry.put("scheme", scheme.render());
      lexers.add(entry);
    }

    final HashMap<String, Object> model = new HashMap<>();
    model.put("grammarId", grammar.getId());
    model.put("lexers", lexers);
    render(model, os);
  }
}
