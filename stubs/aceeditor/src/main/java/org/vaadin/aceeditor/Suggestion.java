// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor;

import java.io.Serializable;

/**
 * One entry of the suggestion popup. selStart and selEnd, when not null, are offsets in
 * suggestionText that are selected once the suggestion is applied; otherwise the caret goes after
 * the inserted text.
 */
public class Suggestion implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String group;
  private final Boolean disabled;
  private final String displayText;
  private final String descriptionHtml;
  private final String suggestionText;
  private final Integer selStart;
  private final Integer selEnd;

  public Suggestion(String group, Boolean disabled, String displayText, String descriptionHtml, String suggestionText, Integer selStart,
      Integer selEnd) {
    this.group = group;
    this.disabled = disabled;
    this.displayText = displayText;
    this.descriptionHtml = descriptionHtml;
    this.suggestionText = suggestionText;
    this.selStart = selStart;
    this.selEnd = selEnd;
  }

  public String getGroup() {
    return group;
  }

  public boolean isDisabled() {
    return Boolean.TRUE.equals(disabled);
  }

  public String getDisplayText() {
    return displayText;
  }

  public String getDescriptionHtml() {
    return descriptionHtml;
  }

  public String getSuggestionText() {
    return suggestionText;
  }

  public Integer getSelStart() {
    return selStart;
  }

  public Integer getSelEnd() {
    return selEnd;
  }
}
