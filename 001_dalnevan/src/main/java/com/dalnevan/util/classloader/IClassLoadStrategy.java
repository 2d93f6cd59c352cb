package com.dalnevan.util.classloader;

/**
 * Chooses the {@link ClassLoader} that loads classes and resources for a caller.
 */
public interface IClassLoadStrategy {

  ClassLoader getClassLoader(Class<?> callerClass);
}
