/*
 * Supplies autocompletion and live validation for the Ace editor from the current Grammar.
 * getSuggestions parses the text before the selection and turns each autocomplete result into a
 * MySuggestion. Each suggestion keeps the text to insert and how many characters before the cursor
 * to remove; applySuggestion later uses both to rebuild the text. valueChange validates the whole
 * text on each edit and shows the reported error as a marker and a row annotation. The grammar is
 * shared state set from outside through setGrammar; while it is null, no suggestions are returned.
 */
package com.dalnevan.mrules.extensions.dsl.editor.web;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.GrammarParser;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.io.AdvancedReader;
import com.vaadin.data.HasValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.aceeditor.TextRange;
import org.vaadin.aceeditor.client.AceAnnotation;
import org.vaadin.aceeditor.client.AceMarker;
import org.vaadin.aceeditor.client.AceRange;

public class MRulesDslSuggester implements Suggester, HasValue.ValueChangeListener<String> {
  private static final long serialVersionUID = 1L;
  private static final Log LOG = LogFactory.getLog(GrammarParser.class.getName());

  private final AceEditor editor;
  private Grammar grammar;

  /**
   * Adds the insert text and the delete count to Ace's Suggestion so applySuggestion can read them
   * back.
   */
  public static class MySuggestion extends Suggestion {

    private final String insertThis;
    private final int deletePreviousChars;

    MySuggestion(final String group, final Boolean disabled, final String displayText, final String descriptionText, final String suggestionText,
        final int deletePreviousChars, final Integer suggestionStart, final Integer suggestionEnd) {
      super(group, disabled, displayText, descriptionText, suggestionText, suggestionStart, suggestionEnd);
      this.insertThis = suggestionText;
      this.deletePreviousChars = deletePreviousChars;
    }

  }

  public MRulesDslSuggester(final AceEditor editor) {
    this.editor = editor;
  }

  // Applies selected autocomplete suggestion
  @Override
  public String applySuggestion(final Suggestion s, final String text, final int cursor) {

    String ins = ((MySuggestion) s).insertThis;

    final TextRange selection = editor.getSelection();
    // Orders the selection bounds so that start is never greater than end.
    int start = selection.getStart() < selection.getEnd() ? selection.getStart() : selection.getEnd();
    int end = selection.getStart() > selection.getEnd() ? selection.getStart() : selection.getEnd();
    // A collapsed selection that lies past the given cursor is moved back to the cursor.
    if ((start == end) && (start > cursor)) {
      start = cursor;
      end = cursor;
    }
    // For example, with text "if ord", cursor 6, delete count 3 and insert "order", this returns
    // "if " + "order" + "" = "if order".
    return text.substring(0, start - ((MySuggestion) s).deletePreviousChars) + ins + text.substring(end);
  }

  // Generates suggestion given the text and cursor position
  @Override
  public List<Suggestion> getSuggestions(final String text, final int cursor) {

    // Prepare list of suggestion objects to be returned
    final List<Suggestion> results = new ArrayList<>();

    if (grammar != null) {
      // Suggest
      try {
        final TextRange selection = editor.getSelection();
        final AdvancedReader source = new AdvancedReader(new StringReader(text));
        // The read limit is the selection's lower bound, so only the text before the caret or
        // selection is parsed.
        source.setMaxReadLen(selection.getStart() < selection.getEnd() ? selection.getStart() : selection.getEnd());
        final Set<ParsingContext.AutoCompleteResult> autocomps = grammar.autoComplete(source);
        for (final ParsingContext.AutoCompleteResult autocomp : autocomps) {
          // The description turns newlines into <br/> for HTML display. The inserted text and the
          // selection offsets are taken relative to the starting point: for "order.amount" with
          // starting point 6, "amount" is inserted, and a selection start of 6 becomes 0.
          final MySuggestion result = new MySuggestion(
              autocomp.getGroup(),
              autocomp.isDisabled(),
              autocomp.getAutoCompleteLabel(),
              autocomp.getAutoComplete().replaceAll("\n", "<br/>"),
              autocomp.getAutoComplete().substring(autocomp.getStartingPoint()),
              autocomp.getDeletePreviousChars(),
              autocomp.getSelectionStart() == null ? null : autocomp.getSelectionStart() - autocomp.getStartingPoint(),
              autocomp.getSelectionEnd() == null ? null : autocomp.getSelectionEnd() - autocomp.getStartingPoint());
          results.add(result);
        }
      } catch (final DslException e) {
        // Unparsable input yields no suggestion
      }
    }
    return results;
  }

  @Override
  public void valueChange(final HasValue.ValueChangeEvent<String> event) {
    // Old markers and annotations are removed first, so text that now validates shows no stale
    // error.
    editor.clearRowAnnotations();
    editor.clearMarkers();

    try {
      grammar.validate(new AdvancedReader(new StringReader(event.getValue())));
    } catch (final DslException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("validation failed", e);
      } else if (LOG.isInfoEnabled()) {
        LOG.info("validation failed: "
            + e.getMessage());
      }
      // A missing line or column becomes 1. Both are reduced by one for Ace's zero-based rows and
      // columns, and the marker spans one character.
      final int line = e.getLine() == null ? 1 : e.getLine();
      final int column = e.getColumn() == null ? 1 : e.getColumn();
      final AceMarker marker = new AceMarker(
          "XYZ",
          new AceRange(line - 1, column - 1, line - 1, column),
          "mruleserror",
          AceMarker.Type.text,
          false,
          AceMarker.OnTextChange.ADJUST);
      editor.addMarker(marker);
      // The annotation uses the same zero-based row as the marker.
      editor.addRowAnnotation(new AceAnnotation(e.getMessageInfo().getMessage(), AceAnnotation.Type.error), line - 1);
    }
  }

  public AceEditor getEditor() {
    return editor;
  }

  public Grammar getGrammar() {
    return grammar;
  }

  /**
   * The new grammar applies to the next suggestion and validation calls.
   */
  public void setGrammar(final Grammar grammar) {
    this.grammar = grammar;
  }

}
