package com.dalnevan.mrules.session;

import javax.rules.Handle;

/**
 * Implementation of this interface is required to be JavaBean compliant. In turn, it is required to
 * define the clone, equals, hashCode, and toString methods inherited from java.lang.Object.
 * Whenever a Handle implementation is returned to a client application, it should return the same
 * instance whenever the same object from the ObjectStore is referenced. This is required to allow
 * client applications to store the methods in collections classes such as java.util.List, and to
 * perform "contains" and equality checking for Handles.
 */
public class MHandle implements Handle {

  /**
   * <code>serialVersionUID</code>
   */
  private static final long serialVersionUID = 438397255283107811L;

  /**
   * The identity of this <code>handle</code> represents the identity of the object tied to
   */
  private final int identity;

  /**
   * The object tied to this <code>handle</code>; not serialized, so it is <code>null</code> after
   * deserialization
   */
  private final transient Object object;

  /**
   * Handle constructor
   * @param object for which to create a handle
   */
  MHandle(final Object object) {
    // The identity hash is kept along with a transient reference to the object. Handles made for
    // the same instance are therefore equal.
    this.identity = System.identityHashCode(object);
    this.object = object;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The classes must match exactly, so a subclass instance never equals an MHandle.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MHandle other = (MHandle) obj;
    if (this.identity == other.identity) {
      return this.object == null || other.object == null || this.object == other.object;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return this.identity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // For example, identity 12345 gives "MHandle --> Object: @12345".
    return new StringBuilder("MHandle").append(" --> ").append("Object").append(": @").append(this.identity).toString();
  }

}
