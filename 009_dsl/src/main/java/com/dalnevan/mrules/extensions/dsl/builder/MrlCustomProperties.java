package com.dalnevan.mrules.extensions.dsl.builder;

/**
 * Les propriétés de cet Enum correspondent aux étiquettes correcpondant aux propriétés du MrlRuleEngineConfigHolder. <BR/>
 * Le nom de chaque étiquette est le nom de la constante dans lequel les '_' sont remplacés par des '.'.
 * <P>
 */
public enum MrlCustomProperties {
  mrlconfigholder_mrlfile, mrlconfigholder_mrlcontent;

  private String label;

  private MrlCustomProperties() {
    // Each label is the constant name with every underscore replaced by a dot, so
    // mrlconfigholder_mrlfile gives "mrlconfigholder.mrlfile".
    this.label = name().replace('_', '.');
  }

  public String getLabel() {
    return label;
  }

}
