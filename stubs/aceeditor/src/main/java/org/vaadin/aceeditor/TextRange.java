// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor;

import java.io.Serializable;

/**
 * A selection as absolute offsets in the text: start is where the selection was begun (the
 * anchor), end where the caret is, so start may be greater than end.
 */
public class TextRange implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int start;
  private final int end;

  public TextRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }
}
