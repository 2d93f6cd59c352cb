package com.dalnevan.util.classloader;

/**
 * Gives the {@link ClassLoader} for the class that calls into this package, as the
 * {@link DefaultClassLoadStrategy} chooses it.
 */
final class ClassLoaderResolver {

  private static final IClassLoadStrategy STRATEGY = new DefaultClassLoadStrategy();

  private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private ClassLoaderResolver() {
  }

  static ClassLoader getClassLoader() {
    // The caller is the first class on the stack outside this package.
    final Class<?> caller = WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
        .filter(c -> c.getPackage() != ClassLoaderResolver.class.getPackage()).findFirst().orElse(ClassLoaderResolver.class));
    return STRATEGY.getClassLoader(caller);
  }
}
