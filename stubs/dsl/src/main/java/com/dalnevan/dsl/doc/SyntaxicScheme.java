// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A syntax diagram as nested groups of elements: a sequential group reads its elements one after
 * the other, a parallel group offers them as alternatives. The diagram is a sequential group,
 * which parallel groups open into and close back to.
 * <p>
 * Sizes are in characters: an element is length() columns wide and height() rows high, and its
 * line of entry and exit lies heightAbove() rows below its top. Subclasses make the elements and
 * draw them, adding their own glyph columns and rows.
 */
public abstract class SyntaxicScheme {

  private AbstractElementGroup root;

  private final Deque<AbstractElementGroup> openGroups = new ArrayDeque<>();

  public abstract LexerRefElement newLexerRefElement(String elem);

  public abstract LabelElement newLabelElement(String elem);

  public abstract AbstractSequentialElementGroup newSequentialElementGroup(boolean authorizeEmptyElements);

  public abstract AbstractParallelElementGroup newParallelElementGroup(boolean authorizeEmptyElements, boolean multiple);

  /**
   * Opens a group of alternatives in the current group; the next elements go into it until
   * closeMode.
   * @param authorizeEmptyElements true to keep the group even if it ends empty
   * @param multiple true when the alternatives may repeat
   */
  public void openParallelMode(boolean authorizeEmptyElements, boolean multiple) {
    final AbstractElementGroup group = newParallelElementGroup(authorizeEmptyElements, multiple);
    current().elements.add(group);
    openGroups.push(group);
  }

  /**
   * Adds an element to the current group.
   * @param label true for a label, false for a reference to a lexer
   */
  public void addElement(String elem, boolean label) {
    current().elements.add(label ? newLabelElement(elem) : newLexerRefElement(elem));
  }

  /**
   * Closes the group opened last. An empty group is dropped unless it authorizes that.
   */
  public void closeMode() {
    final AbstractElementGroup closed = openGroups.pop();
    if (closed.elements.isEmpty() && !closed.authorizeEmptyElements) {
      current().elements.remove(closed);
    }
  }

  /**
   * @return the drawing of the whole diagram
   */
  public String render() {
    final StringBuilder sb = new StringBuilder();
    root().render(sb);
    return sb.toString();
  }

  private AbstractElementGroup root() {
    if (root == null) {
      root = newSequentialElementGroup(false);
    }
    return root;
  }

  private AbstractElementGroup current() {
    return openGroups.isEmpty() ? root() : openGroups.peek();
  }

  /**
   * A part of the diagram.
   */
  public abstract static class Element {

    /** @return the width in columns */
    public abstract int length();

    /** @return the height in rows */
    public abstract int height();

    /** @return the number of rows above the line of entry and exit */
    public abstract int heightAbove();

    public abstract void render(StringBuilder sb);
  }

  /**
   * A text on one row.
   */
  public static class LabelElement extends Element {
    private final String label;

    public LabelElement(String label) {
      this.label = label;
    }

    @Override
    public int length() {
      return label.length();
    }

    @Override
    public int height() {
      return 1;
    }

    @Override
    public int heightAbove() {
      return 0;
    }

    @Override
    public void render(StringBuilder sb) {
      sb.append(label);
    }
  }

  /**
   * The name of a lexer on one row.
   */
  public static class LexerRefElement extends LabelElement {
    public LexerRefElement(String lexerName) {
      super(lexerName);
    }
  }

  /**
   * Elements drawn together.
   */
  public abstract static class AbstractElementGroup extends Element {
    protected final List<Element> elements = new ArrayList<>();

    private final boolean authorizeEmptyElements;

    protected AbstractElementGroup(boolean authorizeEmptyElements) {
      this.authorizeEmptyElements = authorizeEmptyElements;
    }
  }

  /**
   * Elements side by side, their lines of entry and exit on one row: as wide as all of them, as
   * high above that row as the highest above it, and below it as the deepest below it.
   */
  public abstract static class AbstractSequentialElementGroup extends AbstractElementGroup {

    /**
     * @param scheme the scheme the group belongs to; the stand-in's groups need nothing from it
     */
    protected AbstractSequentialElementGroup(SyntaxicScheme scheme, boolean authorizeEmptyElements) {
      super(authorizeEmptyElements);
    }

    @Override
    public int length() {
      int length = 0;
      for (final Element element : elements) {
        length += element.length();
      }
      return length;
    }

    @Override
    public int heightAbove() {
      int heightAbove = 0;
      for (final Element element : elements) {
        heightAbove = Math.max(heightAbove, element.heightAbove());
      }
      return heightAbove;
    }

    /**
     * The line of entry and exit counts as one row below it, so an empty group is one row high.
     */
    @Override
    public int height() {
      int above = 0;
      int below = 1;
      for (final Element element : elements) {
        above = Math.max(above, element.heightAbove());
        below = Math.max(below, element.height() - element.heightAbove());
      }
      return above + below;
    }
  }

  /**
   * Alternatives stacked, each on its own rows: as wide as the widest, as high as all of them,
   * with the line of entry and exit on the first one's.
   */
  public abstract static class AbstractParallelElementGroup extends AbstractElementGroup {

    /** True when the alternatives may repeat. */
    protected final boolean multiple;

    /**
     * @param scheme the scheme the group belongs to; the stand-in's groups need nothing from it
     */
    protected AbstractParallelElementGroup(SyntaxicScheme scheme, boolean authorizeEmptyElements, boolean multiple) {
      super(authorizeEmptyElements);
      this.multiple = multiple;
    }

    @Override
    public int length() {
      int length = 0;
      for (final Element element : elements) {
        length = Math.max(length, element.length());
      }
      return length;
    }

    @Override
    public int heightAbove() {
      return elements.isEmpty() ? 0 : elements.get(0).heightAbove();
    }

    @Override
    public int height() {
      int height = 0;
      for (final Element element : elements) {
        height += element.height();
      }
      return height;
    }
  }
}
