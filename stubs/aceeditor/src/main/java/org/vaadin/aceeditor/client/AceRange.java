// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor.client;

import java.io.Serializable;

/**
 * A range of the editor's text, from (row1, col1) to (row2, col2), all 0-based. The public fields
 * are what the editor's state sends to the browser.
 */
public class AceRange implements Serializable {
  private static final long serialVersionUID = 1L;

  public final int row1;
  public final int col1;
  public final int row2;
  public final int col2;

  public AceRange(int row1, int col1, int row2, int col2) {
    this.row1 = row1;
    this.col1 = col1;
    this.row2 = row2;
    this.col2 = col2;
  }
}
