/*
 * Recognizes a property-accessor expression one character at a time. A leading ':', '$' or '#'
 * opens it; text then accumulates while bracket nesting and quoted strings are tracked. Whenever
 * the text is balanced and outside quotes, it is test-compiled with a shared PropertyCompiler2;
 * success reports MATCHED and records the length. injectResult cuts the text back to that length
 * and writes it into the MPropertyAccessor. The static block registers the handler that draws
 * schemeLabels in the generated docs.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.dsl.matcher.AbstractGenericTextMatcher;
import com.dalnevan.dsl.matcher.AbstractLeafLexerMatcher;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.MatchResult;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.mrules.accessor.MPropertyAccessor;
import com.dalnevan.mrules.context.compile.MCompilationContext;
import com.dalnevan.mrules.set.MRuleExecutionSet;
import com.dalnevan.mrules.util.property.PropertyCompiler2;

import java.util.ArrayList;
import java.util.List;

/**
 * A matcher for MPropertyAccessor
 */
public class PropertyLexerMatcher extends AbstractLeafLexerMatcher {

  private static final long serialVersionUID = 1L;

  /**
   * One compiler, built on a fresh execution set, is shared by all matchers and used only to check
   * that the text compiles.
   */
  private static final PropertyCompiler2 PROPERTY_COMP = new PropertyCompiler2(
      new MCompilationContext(new MRuleExecutionSet()));

  static {
    DslDocGen.MATCHER_HANDLERS.addHandler(PropertyLexerMatcher.class, new PropertyLexerMatcherHandler());
  }

  /**
   * Labels shown by the documentation handler; may be null, in which case none are listed.
   */
  private List<String> schemeLabels;

  @Override
  public Matcher getMatcher(final LexerParser lp) {
    return new AbstractGenericTextMatcher(lp) {

      private static final long serialVersionUID = 1L;

      // Stays null until the start character is read; ':' is not kept but '$' and '#' are, so ":a"
      // collects "a" and "$a" collects "$a".
      StringBuilder result;
      // Stack of the open '(' and '[' not yet closed, innermost last.
      StringBuilder levels;
      // Holds the quote character of the string being read, or is empty outside a string.
      String inStr = "";
      // Length of the text at its last successful compile.
      int lastMatchLen = 0;

      @Override
      protected MatchResult internalMatch(final char c) {
        if (result == null) {
          // Property must start with : or $ or #
          if (Character.isWhitespace(c)) {
            // Whitespace before the start character keeps the match open.
            return MatchResult.PARTIAL_MATCHED;
          }
          if (c != ':' && c != '$' && c != '#') {
            return MatchResult.NOT_MATCHED;
          }
          result = new StringBuilder();
          if (c != ':') {
            result.append(c);
          }
          levels = new StringBuilder();
        } else {
          // Inside a string every character is taken as is, and only the same quote character ends
          // it, so a '"' inside a '\'' string does not close it.
          if (inStr.isEmpty()) {
            if (Character.isWhitespace(c)) {
              // NOK: Whitespace is allowed inside a property but ONLY inside
              // parenthesis or brackets
              if (levels.length() == 0) {
                return MatchResult.NOT_MATCHED;
              }
            } else if (c == '`' || c == '/' || c == '*' || c == '-' || c == '+' || c == '^' || c == ',' || c == ';') {
              // NOK: Allowed only inside parenthesis or brackets
              if (levels.length() == 0) {
                return MatchResult.NOT_MATCHED;
              }
            } else if (c == '(' || c == '[') {
              levels.append(c);
            } else if (c == ')') {
              // Check the levels
              if (levels.length() == 0 || levels.charAt(levels.length() - 1) != '(') {
                // A closing character must match the innermost opener, so "(]" fails at the ']'.
                return MatchResult.NOT_MATCHED;
              } else {
                levels.setLength(levels.length() - 1);
              }
            } else if (c == ']') {
              // Check the levels
              if (levels.length() == 0 || levels.charAt(levels.length() - 1) != '[') {
                return MatchResult.NOT_MATCHED;
              } else {
                levels.setLength(levels.length() - 1);
              }
            } else if (c == '\'') {
              inStr = "'";
            } else if (c == '"') {
              inStr = "\"";
            }
          } else {
            if (inStr.charAt(0) == c) {
              inStr = "";
            }
          }

          // Quote and bracket characters are kept in the text too; only the rejected characters
          // above return before this.
          result.append(c);

          // Compiling is tried only when balanced, so ":f(1" is not tried until the ')' arrives.
          if (inStr.isEmpty() && levels.length() == 0) {
            // Matched only if the accumulated text compiles as a property
            try {
              PROPERTY_COMP.compile(result.toString().trim());
              // Updated on every success, so later characters that still compile make the recorded
              // match longer.
              lastMatchLen = result.length();
              return MatchResult.MATCHED;
            } catch (final Exception e) {
              // Not a valid property yet: keep reading
            }
          }
        }

        // A failed compile falls through here, leaving the match open for more characters.
        return MatchResult.PARTIAL_MATCHED;
      }

      @Override
      protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(final MatchingPhase phase) throws DslException {
        // No secondary options are offered for auto-completion.
        return new ArrayList<>();
      }

      @Override
      public LexerMatcher getLexerMatcher() {
        return PropertyLexerMatcher.this;
      }

      // The text may hold characters read after the last successful compile; cutting it to
      // lastMatchLen keeps only the prefix that compiled, so if "ab" compiled and a third
      // character was read without compiling, the property set is "ab".
      @Override
      public void injectResult(final Object object) {
        // Very special case for MRules customized injection: we need to
        // truncate the string to have an inside valid property
        result.setLength(lastMatchLen);
        ((MPropertyAccessor) object).setProperty(result.toString());
      }
    };
  }

  @Override
  protected int internalLeafHashCode() {
    // Every instance has the same hash and equals every other, so schemeLabels plays no part in
    // equality.
    return 0;
  }

  @Override
  protected boolean internalLeafEquals(final AbstractLeafLexerMatcher obj) {
    return true;
  }

  public List<String> getSchemeLabels() {
    return schemeLabels;
  }

  public void setSchemeLabels(final List<String> schemeLabels) {
    this.schemeLabels = schemeLabels;
  }

}
