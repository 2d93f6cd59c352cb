package com.dalnevan.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that also records the type, and the generic type, of the value under each key, even
 * before a value is set.
 */
public class TypedMap<K, V> extends HashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final Map<Object, Class<?>> types = new HashMap<Object, Class<?>>();

  private final Map<Object, Class<?>> genericTypes = new HashMap<Object, Class<?>>();

  public V put(K key, V value, Class<?> type) {
    putType(key, type);
    return put(key, value);
  }

  public V put(K key, V value, Class<?> type, Class<?> genericType) {
    putTypes(key, type, genericType);
    return put(key, value);
  }

  public void putType(K key, Class<?> type) {
    types.put(key, type);
  }

  public void putGenericType(K key, Class<?> genericType) {
    genericTypes.put(key, genericType);
  }

  public void putTypes(K key, Class<?> type, Class<?> genericType) {
    putType(key, type);
    putGenericType(key, genericType);
  }

  /** @return the type recorded for the key, or null */
  public Class<?> getType(Object key) {
    return types.get(key);
  }

  /** @return the generic type recorded for the key, or null */
  public Class<?> getGenericType(Object key) {
    return genericTypes.get(key);
  }

  /** @return the type of a value made for a key that has none recorded */
  public Class<?> getDefaultType() {
    return TypedMap.class;
  }

  @Override
  public V remove(Object key) {
    types.remove(key);
    genericTypes.remove(key);
    return super.remove(key);
  }

  @Override
  public void clear() {
    types.clear();
    genericTypes.clear();
    super.clear();
  }
}
