// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor;

import java.io.Serializable;
import java.util.List;

/** Gives the suggestions for a text and caret, and applies the one the user picks. */
public interface Suggester extends Serializable {

  List<Suggestion> getSuggestions(String text, int cursor);

  /** Returns the whole new text. */
  String applySuggestion(Suggestion suggestion, String text, int cursor);
}
