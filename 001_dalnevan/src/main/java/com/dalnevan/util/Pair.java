package com.dalnevan.util;

/**
 * Two values, both open to change.
 */
public class Pair<A, B> {

  public A first;

  public B second;

  public Pair() {
  }

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }
}
