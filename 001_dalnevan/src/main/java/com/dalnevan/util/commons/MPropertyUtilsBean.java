/*
 * Routes beanutils property access for ordinary beans through the library's property compiler:
 * each call compiles the property expression with the strict flag and evaluates it against a
 * PropertySource built around the bean. DynaBean instances keep the standard PropertyUtilsBean
 * behaviour. Variants taking a separate index or key fold it into the expression, as name[index]
 * or name(key), so one compiled form serves simple, nested, indexed and mapped access. Checked
 * UtilsException failures become RuntimeUtilsException, since the overridden methods only declare
 * reflection exceptions.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertySource;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

public class MPropertyUtilsBean extends PropertyUtilsBean {

  /**
   * Given to every compile call; false unless the boolean constructor sets it.
   */
  private boolean strictMode;

  /*
   * === === === CONSTRUCTOR === === === === === === === ===
   */
  public MPropertyUtilsBean() {
    super();
  }

  public MPropertyUtilsBean(boolean strict) {
    strictMode = strict;
  }

  /*
   * === === === PRIVATE === === === === === === === ===
   */
  protected Object internalGet(Object bean, String name) {
    // The name is compiled again on every call, then evaluated against a PropertySource wrapping
    // the bean.
    try {
      return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).get(new PropertySource(bean));
    } catch (UtilsException e) {
      throw new RuntimeUtilsException(e);
    }
  }

  /**
   * The extra object goes into the PropertySource together with the bean, not into the expression.
   */
  protected Object internalGet(Object bean, String name, Object obj) {
    try {
      return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).get(new PropertySource(bean, obj));
    } catch (UtilsException e) {
      throw new RuntimeUtilsException(e);
    }
  }

  /**
   * Returns what the compiled setter returns; the public setters here discard it.
   */
  protected Object internalSet(Object bean, String name, Object obj) {
    try {
      return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).set(new PropertySource(bean), obj);
    } catch (UtilsException e) {
      throw new RuntimeUtilsException(e);
    }
  }

  /**
   * Argument order matters: obj is the value written, while obj2 goes into the PropertySource
   * beside the bean.
   */
  protected Object internalSet(Object bean, String name, Object obj, Object obj2) {
    try {
      return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).set(new PropertySource(bean, obj2), obj);
    } catch (UtilsException e) {
      throw new RuntimeUtilsException(e);
    }
  }

  /**
   * The only branch point of every public method: a DynaBean is never reached through the
   * compiler.
   */
  protected boolean isDyna(Object bean) {
    return bean instanceof DynaBean;
  }

  /*
   * === === === PUBLIC === === === === === === === ===
   */
  // === INDEXED / MAPPED PROPERTIES === // 
  @Override
  public Object getIndexedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getIndexedProperty(bean, name);
    } else {
      return internalGet(bean, name);
    }
  }

  @Override
  public Object getIndexedProperty(Object bean, String name, int index) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getIndexedProperty(bean, name, index);
    } else {
      // Example: name items and index 2 give the expression items[2].
      return internalGet(bean, name + "[" + index + "]");
    }
  }

  @Override
  public Object getMappedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getMappedProperty(bean, name);
    } else {
      // The name already carries its key here, so it is compiled as is, exactly like
      // getNestedProperty.
      return internalGet(bean, name);
    }
  }

  @Override
  public Object getMappedProperty(Object bean, String name, String key) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getMappedProperty(bean, name, key);
    } else {
      // Example: name props and key a give props(a); the key is inserted without quoting or
      // escaping.
      return internalGet(bean, name + "(" + key + ")");
    }
  }

  // === SIMPLE / NESTED PROPERTIES ===
  @Override
  public Object getNestedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getNestedProperty(bean, name);
    } else {
      return internalGet(bean, name);
    }
  }

  @Override
  public Object getProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getProperty(bean, name);
    } else {
      return internalGet(bean, name);
    }
  }

  @Override
  public Class<?> getPropertyType(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getPropertyType(bean, name);
    } else {
      try {
        // The type comes from the compiled expression applied to the bean itself, not to a
        // PropertySource.
        return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).getType(bean);
      } catch (UtilsException e) {
        throw new RuntimeUtilsException(e);
      }
    }
  }

  @Override
  public Object getSimpleProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      return super.getSimpleProperty(bean, name);
    } else {
      return internalGet(bean, name);
    }
  }

  // === META DATA ===
  @Override
  public boolean isReadable(Object bean, String name) {
    if (isDyna(bean)) {
      return super.isReadable(bean, name);
    } else {
      try {
        // A compile failure is thrown as RuntimeUtilsException rather than reported as false, so
        // an unparsable name never reads as merely unreadable.
        return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).isReadable(bean);
      } catch (UtilsException e) {
        throw new RuntimeUtilsException(e);
      }
    }
  }

  @Override
  public boolean isWriteable(Object bean, String name) {
    if (isDyna(bean)) {
      return super.isWriteable(bean, name);
    } else {
      try {
        // Same rule as isReadable: compile failures are thrown, not turned into false.
        return ConfigDiscovery.getPropertyCompiler().compile(name, strictMode).isWriteable(bean);
      } catch (UtilsException e) {
        throw new RuntimeUtilsException(e);
      }
    }
  }

  // === INDEXED / MAPPED PROPERTIES ===
  @Override
  public void setIndexedProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setIndexedProperty(bean, name, value);
    } else {
      internalSet(bean, name, value);
    }
  }

  @Override
  public void setIndexedProperty(Object bean, String name, int index, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setIndexedProperty(bean, name, index, value);
    } else {
      // Example: name list and index 0 give list[0], written through internalSet.
      internalSet(bean, name + "[" + index + "]", value);
    }
  }

  @Override
  public void setMappedProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setMappedProperty(bean, name, value);
    } else {
      internalSet(bean, name, value);
    }
  }

  @Override
  public void setMappedProperty(Object bean, String name, String key, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setMappedProperty(bean, name, key, value);
    } else {
      // Example: name props, key a give props(a); the key is inserted as given.
      internalSet(bean, name + "(" + key + ")", value);
    }
  }

  // === SIMPLE / NESTED PROPERTIES ===
  @Override
  public void setNestedProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setNestedProperty(bean, name, value);
    } else {
      internalSet(bean, name, value);
    }
  }

  @Override
  public void setProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setProperty(bean, name, value);
    } else {
      internalSet(bean, name, value);
    }
  }

  @Override
  public void setSimpleProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    if (isDyna(bean)) {
      super.setSimpleProperty(bean, name, value);
    } else {
      // Simple, nested and plain setters all share one path, so the expression syntax decides
      // whether the name is nested.
      internalSet(bean, name, value);
    }
  }
}
