/*
 * The honour levels a student's average can earn, each carrying a readable display label.
 */
package com.dalnevan.mrules.demos.classroom.model;

public enum MentionType {
  GOOD("Good"),
  VERY_GOOD("Very Good"),
  GREAT("Great");

  private String label;

  private MentionType(String nLabel) {
    this.label = nLabel;
  }

  public String getLabel() {
    return label;
  }
}
