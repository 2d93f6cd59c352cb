// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * Handlers registered by class. A class without a handler of its own takes the handler of its
 * nearest superclass that has one, else the default handler.
 */
public class HandlersHolder<C, H> {

  private final Map<Class<?>, H> handlers = new HashMap<>();

  private H defaultHandler;

  public void setDefaultHandler(H defaultHandler) {
    this.defaultHandler = defaultHandler;
  }

  public void addHandler(Class<? extends C> clazz, H handler) {
    handlers.put(clazz, handler);
  }

  /**
   * @return the handler registered for exactly this class, or null
   */
  public H getStrictHandler(Class<? extends C> clazz) {
    return handlers.get(clazz);
  }

  /**
   * @return the handler of the class or of its nearest superclass, else the default handler
   */
  public H getHandlerInstance(Class<? extends C> clazz) {
    for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
      final H handler = handlers.get(current);
      if (handler != null) {
        return handler;
      }
    }
    return defaultHandler;
  }
}
