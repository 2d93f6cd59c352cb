// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.JavaScriptExtensionState;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

/**
 * Suggestions for an {@link AceEditor}: Ctrl+Space (or a typed dot, when suggestOnDot is set) sends
 * the text and selection; the {@link Suggester} gives the list the browser shows; the entry picked
 * there is applied by the Suggester, and the new text goes back to the editor.
 */
@JavaScript("suggestionextension-connector.js")
public class SuggestionExtension extends AbstractJavaScriptExtension {
  private static final long serialVersionUID = 1L;

  /**
   * The state the browser reads. The sizes are CSS lengths; a percentage is of the popup's default
   * size.
   */
  public static class SuggestionExtensionState extends JavaScriptExtensionState {
    private static final long serialVersionUID = 1L;

    public boolean showDescriptions = true;
    public boolean suggestOnDot = true;
    public String popupWidth = "100%";
    public String popupHeight = "100%";
    public String popupDescriptionWidth = "100%";
  }

  private final Suggester suggester;
  private List<Suggestion> suggestions = Collections.emptyList();

  public SuggestionExtension(Suggester suggester) {
    this.suggester = suggester;
    addFunction("suggest", args -> suggest(args.getString(0), (int) args.getNumber(1), (int) args.getNumber(2)));
    addFunction("apply", args -> apply((int) args.getNumber(0)));
  }

  @Override
  protected SuggestionExtensionState getState() {
    return (SuggestionExtensionState) super.getState();
  }

  public void extend(AceEditor editor) {
    super.extend(editor);
  }

  public Suggester getSuggester() {
    return suggester;
  }

  public void setShowDescriptions(boolean showDescriptions) {
    getState().showDescriptions = showDescriptions;
  }

  public void setSuggestOnDot(boolean suggestOnDot) {
    getState().suggestOnDot = suggestOnDot;
  }

  public void setPopupWidth(int width, Unit unit) {
    getState().popupWidth = width + unit.getSymbol();
  }

  public void setPopupHeight(int height, Unit unit) {
    getState().popupHeight = height + unit.getSymbol();
  }

  public void setpopupDescriptionWidth(int width, Unit unit) {
    getState().popupDescriptionWidth = width + unit.getSymbol();
  }

  private void suggest(String text, int anchor, int cursor) {
    ((AceEditor) getParent()).setValueFromClient(text, anchor, cursor);
    suggestions = suggester.getSuggestions(text, cursor);
    final JsonArray items = Json.createArray();
    for (final Suggestion suggestion : suggestions) {
      final JsonObject item = Json.createObject();
      item.put("display", Objects.toString(suggestion.getDisplayText(), ""));
      item.put("group", Objects.toString(suggestion.getGroup(), ""));
      item.put("description", Objects.toString(suggestion.getDescriptionHtml(), ""));
      item.put("disabled", suggestion.isDisabled());
      items.set(items.length(), item);
    }
    callFunction("showSuggestions", items);
  }

  private void apply(int index) {
    final AceEditor editor = (AceEditor) getParent();
    final Suggestion suggestion = suggestions.get(index);
    final String text = editor.getValue();
    final TextRange selection = editor.getSelection();
    final String newText = suggester.applySuggestion(suggestion, text, selection.getEnd());
    // The text after the selection is kept, so the inserted text ends where that tail begins.
    final int insertEnd = newText.length() - (text.length() - Math.max(selection.getStart(), selection.getEnd()));
    final int insertStart = insertEnd - suggestion.getSuggestionText().length();
    if (suggestion.getSelStart() != null && suggestion.getSelEnd() != null) {
      editor.setValue(newText, new TextRange(insertStart + suggestion.getSelStart(), insertStart + suggestion.getSelEnd()));
    } else {
      editor.setValue(newText, new TextRange(insertEnd, insertEnd));
    }
    suggestions = Collections.emptyList();
  }
}
