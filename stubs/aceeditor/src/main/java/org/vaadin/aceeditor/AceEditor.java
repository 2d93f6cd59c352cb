// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: only what 010 and 012 use.
package org.vaadin.aceeditor;

import com.vaadin.annotations.JavaScript;
import com.vaadin.data.HasValue;
import com.vaadin.shared.Registration;
import com.vaadin.shared.ui.JavaScriptComponentState;
import com.vaadin.ui.AbstractJavaScriptComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.vaadin.aceeditor.client.AceAnnotation;
import org.vaadin.aceeditor.client.AceMarker;

/**
 * A text editor running Ace in the browser. The browser sends the text and the selection a short
 * while after each edit or caret move; the server sends its own values, markers and gutter
 * annotations through the state. ace.js comes from the org.webjars:ace jar, which the application
 * serves under /webjars/ at its context root (Spring Boot does so), the sibling of VAADIN/.
 */
@JavaScript({"vaadin://../webjars/ace/1.23.4/src-min-noconflict/ace.js", "aceeditor-connector.js"})
public class AceEditor extends AbstractJavaScriptComponent implements HasValue<String> {
  private static final long serialVersionUID = 1L;

  /** The state the browser reads. */
  public static class AceEditorState extends JavaScriptComponentState {
    private static final long serialVersionUID = 1L;

    public String value = "";
    /** Raised on each value set by the server: the browser puts value and selection in only then. */
    public int valueSeq;
    public int selStart;
    public int selEnd;
    public List<AceMarker> markers = new ArrayList<>();
    public List<RowAnnotation> rowAnnotations = new ArrayList<>();
  }

  /** An annotation and the 0-based row it is shown on. */
  public static class RowAnnotation implements Serializable {
    private static final long serialVersionUID = 1L;

    public final AceAnnotation annotation;
    public final int row;

    RowAnnotation(AceAnnotation annotation, int row) {
      this.annotation = annotation;
      this.row = row;
    }
  }

  private TextRange selection = new TextRange(0, 0);

  public AceEditor() {
    addFunction("changed", args -> setValueFromClient(args.getString(0), (int) args.getNumber(1), (int) args.getNumber(2)));
  }

  @Override
  protected AceEditorState getState() {
    return (AceEditorState) super.getState();
  }

  @Override
  protected AceEditorState getState(boolean markAsDirty) {
    return (AceEditorState) super.getState(markAsDirty);
  }

  @Override
  public String getValue() {
    return getState(false).value;
  }

  /** Puts the text in the browser, the caret at its end. */
  @Override
  public void setValue(String value) {
    setValue(value, new TextRange(value.length(), value.length()));
  }

  /** Puts the text and the selection in the browser. */
  void setValue(String value, TextRange newSelection) {
    final String oldValue = getValue();
    final AceEditorState state = getState();
    state.value = value;
    state.valueSeq++;
    state.selStart = newSelection.getStart();
    state.selEnd = newSelection.getEnd();
    selection = newSelection;
    if (!oldValue.equals(value)) {
      fireEvent(new ValueChangeEvent<>(this, oldValue, false));
    }
  }

  /** Takes the text and selection the browser has; the browser already shows them. */
  void setValueFromClient(String value, int anchor, int cursor) {
    selection = new TextRange(anchor, cursor);
    final String oldValue = getValue();
    if (!oldValue.equals(value)) {
      getState(false).value = value;
      fireEvent(new ValueChangeEvent<>(this, oldValue, true));
    }
  }

  @Override
  public Registration addValueChangeListener(ValueChangeListener<String> listener) {
    return addListener(ValueChangeEvent.class, listener, ValueChangeListener.VALUE_CHANGE_METHOD);
  }

  /** The selection as offsets in the text, as last sent by the browser or set by the server. */
  public TextRange getSelection() {
    return selection;
  }

  public void addMarker(AceMarker marker) {
    getState().markers.add(marker);
  }

  public void clearMarkers() {
    getState().markers.clear();
  }

  public void addRowAnnotation(AceAnnotation annotation, int row) {
    getState().rowAnnotations.add(new RowAnnotation(annotation, row));
  }

  public void clearRowAnnotations() {
    getState().rowAnnotations.clear();
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    super.setReadOnly(readOnly);
  }

  @Override
  public boolean isReadOnly() {
    return super.isReadOnly();
  }

  @Override
  public void setRequiredIndicatorVisible(boolean visible) {
    super.setRequiredIndicatorVisible(visible);
  }

  @Override
  public boolean isRequiredIndicatorVisible() {
    return super.isRequiredIndicatorVisible();
  }
}
