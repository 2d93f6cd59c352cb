/*
 * Bean for the classroom rules with no logic of its own. Each field is read and written through a
 * plain getter and setter, and both lists are stored as the same objects passed in, not copies.
 */
package com.dalnevan.mrules.demos.classroom.model;

import java.util.List;

/**
 * Rule input: the coefficients by mark position, the students, and the class results.
 */
public class ClassRoom {
  /**
   * Package-private fields, so code in this package can reach them without the accessors. A
   * coefficient applies to the mark at the same index in each student's list.
   */
  List<Integer> coefficients;
  List<Student> students;
  /**
   * The average and both counts start at zero until set.
   */
  double classAverage;
  int numberOfAdmitted;
  int numberOfRejected;

  public List<Integer> getCoefficients() {
    return coefficients;
  }

  public void setCoefficients(List<Integer> coefficients) {
    this.coefficients = coefficients;
  }

  public List<Student> getStudents() {
    return students;
  }

  public void setStudents(List<Student> students) {
    this.students = students;
  }

  public double getClassAverage() {
    return classAverage;
  }

  public void setClassAverage(double classAverage) {
    this.classAverage = classAverage;
  }

  public int getNumberOfAdmitted() {
    return numberOfAdmitted;
  }

  public void setNumberOfAdmitted(int numberOfAdmitted) {
    this.numberOfAdmitted = numberOfAdmitted;
  }

  public int getNumberOfRejected() {
    return numberOfRejected;
  }

  public void setNumberOfRejected(int numberOfRejected) {
    this.numberOfRejected = numberOfRejected;
  }
}
