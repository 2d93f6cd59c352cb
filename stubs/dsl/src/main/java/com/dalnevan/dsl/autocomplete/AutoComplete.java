// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.autocomplete;

/**
 * One completion proposed by an {@link AutoCompleteGenerator}. The stand-in's own grammars run
 * no generator, so only the content is read back.
 */
public class AutoComplete {

  private String group;

  private String subGroup;

  private String label;

  private String content;

  private boolean overrideAlreadyTyped;

  private boolean disabled;

  /** Null leaves the filtering on the text already typed as the grammar does it. */
  private Boolean alreadyTypedFiltering;

  public void setGroup(String group) {
    this.group = group;
  }

  public void setSubGroup(String subGroup) {
    this.subGroup = subGroup;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /** True when the content replaces the text already typed instead of following it. */
  public void setOverrideAlreadyTyped(boolean overrideAlreadyTyped) {
    this.overrideAlreadyTyped = overrideAlreadyTyped;
  }

  /** True for a line that is shown but can't be chosen. */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setAlreadyTypedFiltering(Boolean alreadyTypedFiltering) {
    this.alreadyTypedFiltering = alreadyTypedFiltering;
  }
}
