// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor.client;

import java.io.Serializable;

/**
 * A marker drawn by Ace over a range of the text with a CSS class. The public fields are what the
 * editor's state sends to the browser.
 */
public class AceMarker implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Ace's marker type. */
  public enum Type {
    text
  }

  /** What the marker does when the text is edited in the browser. */
  public enum OnTextChange {
    /** The marker's ends move with the text around them. */
    ADJUST
  }

  public final String markerId;
  public final AceRange range;
  public final String cssClass;
  public final Type type;
  public final boolean inFront;
  public final OnTextChange onChange;

  public AceMarker(String markerId, AceRange range, String cssClass, Type type, boolean inFront, OnTextChange onChange) {
    this.markerId = markerId;
    this.range = range;
    this.cssClass = cssClass;
    this.type = type;
    this.inFront = inFront;
    this.onChange = onChange;
  }
}
