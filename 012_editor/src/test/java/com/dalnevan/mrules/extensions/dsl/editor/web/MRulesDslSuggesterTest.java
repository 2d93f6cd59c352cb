/*
 * Drives MRulesDslSuggester on an AceEditor whose shared state the test reads back. The suggester
 * gets a grammar of three lexers and is registered as the editor's value-change listener, so each
 * setValue validates the text and writes row annotations and markers into the state. Completion is
 * asked for with the cursor offset through getSuggestions and applySuggestion. A grammar whose
 * validate throws without a position shows where such an error is placed.
 */
package com.dalnevan.mrules.extensions.dsl.editor.web;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.util.MessageCode.DynamicMessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.io.AdvancedReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggestion;

/**
 * Suggestions and error annotations of the editor on a grammar of fixed words.
 */
public class MRulesDslSuggesterTest {

  /** Shows the state the browser would get. */
  private static class Editor extends AceEditor {
    private static final long serialVersionUID = 1L;

    /**
     * The false argument reads the state without marking the component dirty.
     */
    AceEditorState state() {
      return getState(false);
    }
  }

  private final Editor editor = new Editor();

  private final MRulesDslSuggester suggester = new MRulesDslSuggester(editor);

  public MRulesDslSuggesterTest() {
    suggester.setGrammar(new Grammar("DEMO", Arrays.asList(new Lexer("start", Arrays.asList("when", "if")),
        new Lexer("subject", Arrays.asList("price", "quantity", "total")), new Lexer("comparison", Arrays.asList("is", "above")))));
    // Registering the suggester as listener is what makes each setValue below run validation and
    // update annotations and markers.
    editor.addValueChangeListener(suggester);
  }

  @Test
  public void theWordTypedIsCompleted() {
    editor.setValue("when pri");
    // Offset 8 is the cursor at the end of "when pri" (four letters, a space, three letters), so
    // only price of the subject lexer matches the prefix pri.
    final List<Suggestion> suggestions = suggester.getSuggestions(editor.getValue(), 8);

    Assert.assertEquals(1, suggestions.size());
    Assert.assertEquals("price", suggestions.get(0).getDisplayText());
    Assert.assertEquals("subject", suggestions.get(0).getGroup());
    // Applying the suggestion replaces the typed prefix pri with price.
    Assert.assertEquals("when price", suggester.applySuggestion(suggestions.get(0), editor.getValue(), 8));
  }

  @Test
  public void anUnknownWordIsMarked() {
    editor.setValue("when price\nis banana");

    Assert.assertEquals(1, editor.state().rowAnnotations.size());
    // Rows count from zero: banana is on the second line, row 1, and col1 3 is where banana starts
    // after "is ".
    Assert.assertEquals(1, editor.state().rowAnnotations.get(0).row);
    Assert.assertEquals("Unknown word: banana", editor.state().rowAnnotations.get(0).annotation.message);
    Assert.assertEquals(1, editor.state().markers.size());
    Assert.assertEquals("mruleserror", editor.state().markers.get(0).cssClass);
    Assert.assertEquals(1, editor.state().markers.get(0).range.row1);
    Assert.assertEquals(3, editor.state().markers.get(0).range.col1);

    // A valid text clears the earlier annotation and marker, so each change replaces them rather
    // than adding to them.
    editor.setValue("when price is");
    Assert.assertTrue(editor.state().rowAnnotations.isEmpty());
    Assert.assertTrue(editor.state().markers.isEmpty());
  }

  @Test
  public void anErrorWithoutPositionIsMarkedOnTheFirstRow() {
    // This grammar has no lexers and fails every validation with a message that carries no
    // position.
    suggester.setGrammar(new Grammar("NOPOS", Collections.<Lexer>emptyList()) {
      private static final long serialVersionUID = 1L;

      @Override
      public void validate(AdvancedReader source) throws DslException {
        throw new DslException(new MessageInfo(new DynamicMessageCode("NOPOS", "No position")));
      }
    });
    editor.setValue("anything");

    // With no position the error goes to row 0, column 0.
    Assert.assertEquals(0, editor.state().rowAnnotations.get(0).row);
    Assert.assertEquals(0, editor.state().markers.get(0).range.row1);
    Assert.assertEquals(0, editor.state().markers.get(0).range.col1);
  }
}
