/*
 * Supplies the HTML form of the syntax diagram by overriding the four factory methods of
 * SyntaxicScheme to return the subclasses defined here. Groups draw their connectors with
 * box-drawing characters inside span elements, placing each piece vertically by writing leading
 * newlines. They report their extra width and height through length(), heightAbove() and height(),
 * which the layout code uses for padding and alignment. Leaf elements only wrap the base rendering
 * in a span with the scheme-content class.
 */
package com.dalnevan.mrules.extensions.dsl.doc.html;

import com.dalnevan.dsl.doc.SyntaxicScheme;

public class HtmlSyntaxicScheme extends SyntaxicScheme {

    /**
     * @see com.dalnevan.dsl.doc.SyntaxicScheme#newLexerRefElement(java.lang.String)
     */
    @Override
    public LexerRefElement newLexerRefElement(String elem) {
        return new HtmlLexerRefElement(elem);
    }

    /**
     * @see com.dalnevan.dsl.doc.SyntaxicScheme#newLabelElement(java.lang.String)
     */
    @Override
    public LabelElement newLabelElement(String elem) {
        return new HtmlLabelElement(elem);
    }

    /**
     * @see com.dalnevan.dsl.doc.SyntaxicScheme#newSequentialElementGroup(boolean)
     */
    @Override
    public AbstractSequentialElementGroup newSequentialElementGroup(
            boolean authorizeEmptyElements) {
        return new HtmlSequentialElementGroup(authorizeEmptyElements);
    }

    /**
     * @see com.dalnevan.dsl.doc.SyntaxicScheme#newParallelElementGroup(boolean,
     *      boolean)
     */
    @Override
    public AbstractParallelElementGroup newParallelElementGroup(
            boolean authorizeEmptyElements, boolean multiple) {
        return new HtmlParallelElementGroup(authorizeEmptyElements, multiple);
    }

    /**
     * Drawn left to right as connector, element, connector, and so on: one three-column connector
     * before the first element and one after each element.
     */
    public class HtmlSequentialElementGroup extends AbstractSequentialElementGroup {

        public HtmlSequentialElementGroup(boolean authorizeEmptyElements) {
            super(HtmlSyntaxicScheme.this, authorizeEmptyElements);
        }

        /**
         * @see com.dalnevan.dsl.doc.SyntaxicScheme.AbstractSequentialElementGroup#length()
         */
        @Override
        public int length() {
            // Adds the connectors' width: size+1 connectors of 3 columns each, which is 3 +
            // 3*size. With two elements that is 9 columns over super.length().
            return super.length() + 3 + 3 * elements.size();
        }

        /**
         * @see com.dalnevan.dsl.doc.SyntaxicScheme.AbstractSequentialElementGroup#render(java.lang.StringBuilder)
         */
        @Override
        public void render(StringBuilder sb) {
            final int ha = heightAbove();
            openClose(sb, ha);
            for (final Element element : elements) {
                sb.append("<span>"); //$NON-NLS-1$
                // An element with less height above than the group gets the difference as leading
                // newlines. With ha = 2 and an element whose heightAbove() is 0, two newlines put
                // it on the group's main line.
                for (int i = 0; i < ha - element.heightAbove(); i++) {
                    sb.append('\n');
                }
                element.render(sb);
                sb.append("</span>"); //$NON-NLS-1$
                openClose(sb, ha);
            }
        }

        /**
         * ha newlines place the connector on the main line. Called size+1 times per render, which
         * is exactly what length() counts.
         */
        private void openClose(StringBuilder sb, int ha) {
            sb.append("<span>"); //$NON-NLS-1$
            for (int i = 0; i < ha; i++) {
                sb.append('\n');
            }
            sb.append("\u2500\u2500\u2500");  //$NON-NLS-1$
            sb.append("</span>"); //$NON-NLS-1$
        }

    }

    /**
     * Stacks its elements vertically between a left and a right column of branch glyphs. When
     * multiple is set, an extra top row is drawn, with a '<' in the middle of the element column.
     */
    public class HtmlParallelElementGroup extends AbstractParallelElementGroup {
        public HtmlParallelElementGroup(boolean authorizeEmptyElements, boolean multiple) {
            super(HtmlSyntaxicScheme.this, authorizeEmptyElements, multiple);
        }

        @Override
        public int length() {
            // Six columns for the left and right branch columns; renderElements subtracts the same
            // 6 to get the width left for the elements.
            return super.length() + 6;
        }

        @Override
        public int heightAbove() {
            // With multiple, one row is added for the top line that each render part writes first.
            // height() adds the same row, so the rows below are unaffected.
            if (multiple) {
                return 1 + super.heightAbove();
            } else {
                return super.heightAbove();
            }
        }

        @Override
        public int height() {
            if (multiple) {
                return 1 + super.height();
            } else {
                return super.height();
            }
        }

        @Override
        public void render(StringBuilder sb) {
            // The three parts are written as sibling spans in this order and must walk the same
            // elements in the same order.
            renderLeftPart(sb);
            renderElements(sb);
            renderRightPart(sb);
        }

        private void renderLeftPart(StringBuilder sb) {
            int nb = 0;
            sb.append("<span>"); //$NON-NLS-1$
            // super.heightAbove() excludes the extra top row of multiple, which is written
            // separately just below, so that row is not counted twice.
            final int elementsHA = super.heightAbove();
            if (multiple) {
                sb.append(" \u250c\u2500\n"); //$NON-NLS-1$
            }
            for (int i = 0; i < elementsHA; i++) {
                sb.append(multiple ? " \u2502\n" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (Element element : elements) {
                final int heightAbove = element.heightAbove();
                // Before each later element, one bar row per row above that element's main line
                // keeps the branch line continuous down to its junction.
                if (nb != 0) {
                    for (int i = 0; i < heightAbove; i++) {
                        sb.append(" \u2502\n"); //$NON-NLS-1$
                    }
                }
                // The first element's junction depends on mode and count. With multiple, it is a
                // cross when more elements follow and an up-tee when it is alone; otherwise it is
                // a down-tee for several elements or a plain line for one.
                if (nb == 0) {
                    if (multiple) {
                        if (elements.size() > 1) {
                            sb.append("\u2500\u253c\u2500");  //$NON-NLS-1$
                        } else {
                            sb.append("\u2500\u2534\u2500");  //$NON-NLS-1$
                        }
                    } else if (elements.size() > 1) {
                        sb.append("\u2500\u252c\u2500");  //$NON-NLS-1$
                    } else {
                        sb.append("\u2500\u2500\u2500");  //$NON-NLS-1$
                    }
                } else if (nb == elements.size() - 1) {
                    sb.append(" \u2514\u2500");  //$NON-NLS-1$
                } else {
                    sb.append(" \u251c\u2500");  //$NON-NLS-1$
                }
                sb.append('\n');

                // The rows below each element's main line, except the last element's, are filled
                // with bars. The loop starts at 1 because the junction row already used one row;
                // an element of height 3 and heightAbove 1 gets one bar row.
                if (nb != elements.size() - 1) {
                    final int height = element.height() - heightAbove;
                    for (int i = 1; i < height; i++) {
                        sb.append(" \u2502\n"); //$NON-NLS-1$
                    }
                }
                nb++;
            }
            sb.append("</span>"); //$NON-NLS-1$
        }

        private void renderElements(StringBuilder sb) {
            // Equal to super.length(), since length() adds exactly 6.
            final int maxlen = length() - 6;
            sb.append("<span>"); //$NON-NLS-1$
            final int elementsHA = super.heightAbove();
            if (multiple) {
                // The top row spans maxlen columns with '<' at index maxlen / 2; with maxlen 7 the
                // marker sits at index 3.
                final int middle = maxlen / 2;
                for (int i = 0; i < maxlen; i++) {
                    if (i == middle) {
                        sb.append('<');
                    } else {
                        sb.append('\u2500');
                    }
                }
                sb.append('\n');
            }
            for (int i = 0; i < elementsHA - 1; i++) {
                sb.append('\n');
            }
            for (Element element : elements) {
                element.render(sb);
                sb.append("<span>"); //$NON-NLS-1$
                for (int i = 0; i < element.heightAbove(); i++) {
                    sb.append('\n');
                }
                // Pads each element row with horizontal characters up to maxlen; an element of
                // length 4 with maxlen 10 gets 6.
                for (int i = 0; i < maxlen - element.length(); i++) {
                    sb.append('\u2500');
                }
                sb.append("</span>"); //$NON-NLS-1$
                sb.append('\n');
            }
            sb.append("</span>"); //$NON-NLS-1$
        }

        /**
         * Mirrors renderLeftPart with its own glyphs and the same row counting, so both columns
         * put their junctions on the same rows.
         */
        private void renderRightPart(StringBuilder sb) {
            int nb = 0;
            sb.append("<span>"); //$NON-NLS-1$
            final int elementsHA = super.heightAbove();
            if (multiple) {
                sb.append("\u2500\u2510\n"); //$NON-NLS-1$
            }
            for (int i = 0; i < elementsHA; i++) {
                sb.append(multiple ? " \u2502\n" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (Element element : elements) {
                final int heightAbove = element.heightAbove();
                if (nb != 0) {
                    for (int i = 0; i < heightAbove; i++) {
                        sb.append(" \u2502\n"); //$NON-NLS-1$
                    }
                }
                if (nb == 0) {
                    if (multiple) {
                        if (elements.size() > 1) {
                            sb.append("\u2500\u253c\u2500");  //$NON-NLS-1$
                        } else {
                            sb.append("\u2500\u2534\u2500");  //$NON-NLS-1$
                        }
                    } else if (elements.size() > 1) {
                        sb.append("\u2500\u252c\u2500");  //$NON-NLS-1$
                    } else {
                        sb.append("\u2500\u2500\u2500");  //$NON-NLS-1$
                    }
                } else if (nb == elements.size() - 1) {
                    // Later junctions are two columns wide, while the left side uses three.
                    sb.append("\u2500\u2518");  //$NON-NLS-1$
                } else {
                    sb.append("\u2500\u2524");  //$NON-NLS-1$
                }
                sb.append('\n');

                if (nb != elements.size() - 1) {
                    final int height = element.height() - heightAbove;
                    for (int i = 1; i < height; i++) {
                        sb.append(" \u2502\n"); //$NON-NLS-1$
                    }
                }
                nb++;
            }
            sb.append("</span>"); //$NON-NLS-1$
        }
    }

    /**
     * The label text itself still comes from LabelElement.render, between the added span tags.
     */
    public static class HtmlLabelElement extends LabelElement {
        public HtmlLabelElement(String elem) {
            super(elem);
        }

        @Override
        public void render(StringBuilder sb) {
            sb.append("<span class=\"scheme-content\">"); //$NON-NLS-1$
            super.render(sb);
            sb.append("</span>"); //$NON-NLS-1$
        }
    }

    public static class HtmlLexerRefElement extends LexerRefElement {
        public HtmlLexerRefElement(String elem) {
            super(elem);
        }

        /**
         * @see com.dalnevan.dsl.doc.SyntaxicScheme.LexerRefElement#render(java.lang.StringBuilder)
         */
        @Override
        public void render(StringBuilder sb) {
            sb.append("<span class=\"scheme-content\">"); //$NON-NLS-1$
            super.render(sb);
            sb.append("</span>"); //$NON-NLS-1$
        }
    }
}
