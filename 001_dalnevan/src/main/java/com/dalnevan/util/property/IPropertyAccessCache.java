package com.dalnevan.util.property;

/**
 * Looks up, and keeps, the getters, setters, methods and fields that properties use. Each lookup
 * takes an instance (null gives null) or a class. A parameter type of <code>Void.class</code>
 * stands for no argument. Each returns null when nothing matches.
 */
public interface IPropertyAccessCache {

	/**
	 * @param argType the argument type of the getter, <code>Void.class</code> for a plain getter
	 */
	IMethodInvoker getReadMethod(Object instance, String propertyId, Class<?> argType);

	IMethodInvoker getReadMethod(Class<?> clazz, String propertyId, Class<?> argType);

	/**
	 * @param paramType the key type of the setter, <code>Void.class</code> for a plain setter
	 */
	IMethodInvoker getWriteMethod(Object instance, String propertyId, Class<?> paramType);

	IMethodInvoker getWriteMethod(Class<?> clazz, String propertyId, Class<?> paramType);

	/**
	 * @return the type of the value parameter of the setter
	 */
	Class<?> getWriteMethodParamType(Object instance, String propertyId, Class<?> paramType);

	Class<?> getWriteMethodParamType(Class<?> clazz, String propertyId, Class<?> paramType);

	IMethodInvoker getStrictMethod(Object instance, String methodId, Class<?> paramType);

	IMethodInvoker getStrictMethod(Class<?> clazz, String methodId, Class<?> paramType);

	Class<?> getStrictMethodParamType(Object instance, String methodId, Class<?> paramType);

	Class<?> getStrictMethodParamType(Class<?> clazz, String methodId, Class<?> paramType);

	IMethodInvoker getStrictMethod(Object instance, String methodId, Class<?>... paramTypes);

	IMethodInvoker getStrictMethod(Class<?> clazz, String methodId, Class<?>... paramTypes);

	IFieldAccessor getStrictField(Object instance, String fieldId);

	IFieldAccessor getStrictField(Class<?> clazz, String fieldId);
}
