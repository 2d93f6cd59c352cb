/*
 * Wires MConvertUtilsBean and MPropertyUtilsBean into beanutils' BeanUtilsBean, so copying,
 * describing, populating and string property access use the library's converter registry and
 * property compiler instead of beanutils' defaults. The constructors only choose which converter
 * and property helper to pass on, forwarding the strict flag to MPropertyUtilsBean. The public
 * overrides delegate straight to BeanUtilsBean, which reaches the two helpers through
 * getConvertUtils and getPropertyUtils.
 */
package com.dalnevan.util.commons;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;

public class MBeanUtilsBean extends BeanUtilsBean {

  /*
   * === === === CONSTRUCTOR === === === === === === === ===
   */
  public MBeanUtilsBean() {
    // The no-argument MPropertyUtilsBean leaves strict mode false, its field default.
    this(new MConvertUtilsBean(), new MPropertyUtilsBean());
  }

  public MBeanUtilsBean(boolean strict) {
    this(new MConvertUtilsBean(), new MPropertyUtilsBean(strict));
  }

  public MBeanUtilsBean(MConvertUtilsBean converter) {
    this(converter, new MPropertyUtilsBean());
  }

  public MBeanUtilsBean(MConvertUtilsBean converter, boolean strict) {
    this(converter, new MPropertyUtilsBean(strict));
  }

  /**
   * Every other constructor ends here; BeanUtilsBean keeps both helpers for the lifetime of this
   * bean.
   */
  public MBeanUtilsBean(MConvertUtilsBean converter, MPropertyUtilsBean property) {
    super(converter, property);
  }

  /*
   * === === === PRIVATE === === === === === === === ===
   */
  protected Object convert(Object source, Class<?> clazz) {
    // Uses the converter passed to the constructor, so a custom MConvertUtilsBean is honoured.
    return getConvertUtils().convert(source, clazz);
  }

  /*
   * === === === PUBLIC === === === === === === === ===
   */
  // === COPY PROPERTIES ===
  @Override
  public Object cloneBean(Object bean) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
    // BeanUtilsBean creates a new instance of the bean's class and copies properties into it
    // through the property helper, so the copy follows MPropertyUtilsBean rules.
    return super.cloneBean(bean);
  }

  @Override
  public void copyProperties(Object dest, Object orig) throws IllegalAccessException, InvocationTargetException {
    // The destination comes first; each property value is copied through copyProperty, which
    // converts it with the converter held by this bean.
    super.copyProperties(dest, orig);
  }

  @Override
  public void copyProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException {
    super.copyProperty(bean, name, value);
  }

  // === POPULATE WITH PROPERTIES ===
  @Override
  public Map<String, String> describe(Object bean) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.describe(bean);
  }

  @Override
  public void populate(Object bean, Map<String, ? extends Object> properties) throws IllegalAccessException, InvocationTargetException {
    // Each map value is converted to the target property's type before it is written, so string
    // inputs depend on the converters registered in ConvertUtils.
    super.populate(bean, properties);
  }

  // === PROPERTIES ===
  @Override
  public String[] getArrayProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getArrayProperty(bean, name);
  }

  @Override
  public String getIndexedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getIndexedProperty(bean, name);
  }

  @Override
  public String getIndexedProperty(Object bean, String name, int index) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getIndexedProperty(bean, name, index);
  }

  @Override
  public String getMappedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getMappedProperty(bean, name);
  }

  @Override
  public String getMappedProperty(Object bean, String name, String key) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getMappedProperty(bean, name, key);
  }

  @Override
  public String getNestedProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getNestedProperty(bean, name);
  }

  @Override
  public String getProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // Like the other string getters here, reads the raw value through the property helper and
    // turns it into a String with the converter; for a non-DynaBean the name is resolved by the
    // compiled property expression.
    return super.getProperty(bean, name);
  }

  @Override
  public String getSimpleProperty(Object bean, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return super.getSimpleProperty(bean, name);
  }

  @Override
  public void setProperty(Object bean, String name, Object value) throws IllegalAccessException, InvocationTargetException {
    // The value is converted to the property's type before being written through the property
    // helper.
    super.setProperty(bean, name, value);
  }
}
