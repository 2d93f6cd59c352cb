// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.grammar;

/**
 * What the hooks of one parse share: named properties, and whether the parse runs for
 * completion or for a syntax check. The stand-in's own grammars run no hooks, so it builds none.
 */
public interface ParsingContext {

  Object getProperty(String key);

  void setProperty(String key, Object value);

  boolean isAutoComplete();

  boolean isSyntaxValidation();

  /**
   * One completion. The stand-in proposes whole words: the word is the label, nothing is disabled
   * or selected, and the typed start of the word is deleted before the word is inserted.
   */
  class AutoCompleteResult {

    private final String group;

    private final String autoComplete;

    private final int deletePreviousChars;

    public AutoCompleteResult(String group, String autoComplete, int deletePreviousChars) {
      this.group = group;
      this.autoComplete = autoComplete;
      this.deletePreviousChars = deletePreviousChars;
    }

    public String getGroup() {
      return group;
    }

    public Boolean isDisabled() {
      return Boolean.FALSE;
    }

    public String getAutoCompleteLabel() {
      return autoComplete;
    }

    public String getAutoComplete() {
      return autoComplete;
    }

    /** @return the index in the completion from which it is inserted */
    public int getStartingPoint() {
      return 0;
    }

    /** @return the number of characters before the caret that the completion replaces */
    public int getDeletePreviousChars() {
      return deletePreviousChars;
    }

    /** @return the start of the text to select once inserted, or null for none */
    public Integer getSelectionStart() {
      return null;
    }

    /** @return the end of the text to select once inserted, or null for none */
    public Integer getSelectionEnd() {
      return null;
    }
  }
}
