package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.addon.IAddon;

import java.util.ArrayList;

/** Holder for a list of add-ons. */
final class MPropertyAccessor$1 {

  /** The add-ons. */
  ArrayList<IAddon> addons;

  private MPropertyAccessor$1() {}

  /** Package-level constructor; the argument is ignored. */
  MPropertyAccessor$1(byte ignored) {
    // The byte argument only gives a second constructor signature. It is never read.
    this();
  }

}
