package com.dalnevan.util.classloader;

/**
 * <p>ClassLoadContext class.</p>
 */
public class ClassLoadContext {
    /**
     * Fixed at construction; no null check, so a null argument is stored and later returned as-is.
     */
    private final Class<?> callerClass;

    /**
     * <p>Constructor for ClassLoadContext.</p>
     *
     * @param clazz a {@link java.lang.Class} object.
     */
    public ClassLoadContext(Class<?> clazz) {
        callerClass = clazz;
    }

    /**
     * <p>Getter for the field <code>callerClass</code>.</p>
     *
     * @return a {@link java.lang.Class} object.
     */
    public final Class<?> getCallerClass() {
        return callerClass;
    }
}
