// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor.client;

import java.io.Serializable;

/**
 * A message shown in Ace's gutter. The public fields are what the editor's state sends to the
 * browser.
 */
public class AceAnnotation implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Ace's annotation type, which picks the gutter icon. */
  public enum Type {
    error
  }

  public final String message;
  public final Type type;

  public AceAnnotation(String message, Type type) {
    this.message = message;
    this.type = type;
  }
}
