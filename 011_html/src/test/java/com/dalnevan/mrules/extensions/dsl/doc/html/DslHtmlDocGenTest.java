/*
 * Generates HTML documentation for the DEMO grammar loaded from grammar/demo and checks its title,
 * one heading per lexer and a scheme entry. It also checks how DefaultRenderable renders values: a
 * MarkedWord keeps its template's markup, while plain text has its angle bracket escaped. Each
 * test loads the grammar itself before fetching it by id.
 */
package com.dalnevan.mrules.extensions.dsl.doc.html;

import com.dalnevan.dsl.grammar.GrammarRepository;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

/**
 * The documentation of the DSL stand-in's small grammar (grammar/demo.grammar).
 */
public class DslHtmlDocGenTest {

  @Test
  public void theHtmlNamesEachLexer() throws Exception {
    // The grammar loaded here is registered under the id DEMO, which getFromId then looks up with
    // a null second argument.
    GrammarRepository.loadGrammar("grammar", "demo");
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DslHtmlDocGen(GrammarRepository.getFromId("DEMO", null)).generate(out);
    final String html = out.toString(StandardCharsets.UTF_8.name());

    Assert.assertTrue(html, html.contains("<title>Grammar DEMO</title>"));
    for (final String lexer : new String[] {"start", "subject", "comparison", "number", "link", "action"}) {
      // Each heading carries the lexer name both as its id anchor and as its text, e.g. <h2
      // id="number">number</h2>.
      Assert.assertTrue(lexer, html.contains("<h2 id=\"" + lexer + "\">" + lexer + "</h2>"));
    }
    // Each word of a lexer is a branch of its scheme.
    Assert.assertTrue(html, html.contains("<span class=\"scheme-content\">quantity</span>"));
  }

  /** Rendered through docgen/renderable/MarkedWord.html (a test resource). */
  public static class MarkedWord {
    @Override
    public String toString() {
      return "a<b";
    }
  }

  @Test
  public void templateMarkupIsKeptAndPlainTextEscaped() throws Exception {
    GrammarRepository.loadGrammar("grammar", "demo");
    final DslHtmlDocGen gen = new DslHtmlDocGen(GrammarRepository.getFromId("DEMO", null));
    // DefaultRenderable is an inner class of the generator, hence gen.new. The MarkedWord's text
    // a<b appears inside <b> unescaped, while the StringBuilder's identical text comes out as
    // a&lt;b.
    Assert.assertEquals("<b>a<b</b>", gen.new DefaultRenderable(new MarkedWord()).render());
    Assert.assertEquals("a&lt;b", gen.new DefaultRenderable(new StringBuilder("a<b")).render());
  }
}
