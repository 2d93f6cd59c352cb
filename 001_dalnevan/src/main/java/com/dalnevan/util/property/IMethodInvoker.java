/*
 * Declares a handle on one reflectively looked-up method, with invoke overloads for no, one or two
 * arguments beside a general varargs form.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.lang.reflect.Method;

/**
 * Invokes one method on a bean. The provider supplies the argument arrays.
 */
public interface IMethodInvoker {

	Object invoke(IArrayProvider provider, Object bean) throws UtilsException;

	Object invoke(IArrayProvider provider, Object bean, Object argument1) throws UtilsException;

	Object invoke(IArrayProvider provider, Object bean, Object argument1, Object argument2) throws UtilsException;

	Object invoke(IArrayProvider provider, Object bean, Object... args) throws UtilsException;

	Method getMethod();

	/**
	 * SimpleProperty converts the key and value to entries 0 and 1 of these types before calling
	 * invoke.
	 */
	Class<?>[] getParameterTypes();
}
