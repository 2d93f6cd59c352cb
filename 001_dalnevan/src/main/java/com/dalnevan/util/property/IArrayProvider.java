package com.dalnevan.util.property;

/**
 * Supplies the argument arrays passed to reflective calls, one method per arity.
 */
public interface IArrayProvider {

	Object[] getArray(Object obj);

	Object[] getArray(Object obj0, Object obj1);

	Object[] getArray(Object obj0, Object obj1, Object obj2);
}
