/*
 * Bean for one student, with the marks as input and the average, admission, repass flag and
 * mention as results. It has plain accessors only, and the name has a setter but no getter.
 */
package com.dalnevan.mrules.demos.classroom.model;

import java.util.List;

/**
 * A student's marks, a null entry for a missing one, and the results computed from them.
 */
public class Student {
  String name;
  /**
   * Stored as given, so a missing mark stays as a null entry, and any code summing the marks must
   * skip nulls.
   */
  List<Mark> marks;
  double average;
  /**
   * admitted and mayRepass start false, and mention starts null, until set.
   */
  boolean admitted;
  boolean mayRepass;
  MentionType mention;

  public void setName(String name) {
    this.name = name;
  }

  public List<Mark> getMarks() {
    return marks;
  }

  public void setMarks(List<Mark> marks) {
    this.marks = marks;
  }

  public double getAverage() {
    return average;
  }

  public void setAverage(double average) {
    this.average = average;
  }

  public boolean isAdmitted() {
    return admitted;
  }

  public void setAdmitted(boolean admitted) {
    this.admitted = admitted;
  }

  public boolean isMayRepass() {
    return mayRepass;
  }

  public void setMayRepass(boolean mayRepass) {
    this.mayRepass = mayRepass;
  }

  public MentionType getMention() {
    return mention;
  }

  public void setMention(MentionType mention) {
    this.mention = mention;
  }
}
