/*
 * Holds one graded value and the weight applied to it when a student's weighted average is
 * computed.
 */
package com.dalnevan.mrules.demos.classroom.model;

public class Mark {
  double mark;
  int coefficient;

  public double getMark() {
    return mark;
  }

  public void setMark(double mark) {
    this.mark = mark;
  }

  public int getCoefficient() {
    return coefficient;
  }

  public void setCoefficient(int coefficient) {
    this.coefficient = coefficient;
  }
}
