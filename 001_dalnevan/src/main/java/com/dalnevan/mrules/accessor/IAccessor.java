package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.exception.MAccessorException;

/**
 * Define an accessor common methods going either on read or write mode
 */
public interface IAccessor extends IAddon {
  /**
   * Get type of accessed data
   * @param ctxt runtime context
   * @return type of accessed data
   * @throws MAccessorException if type cannot be computed
   */
  Class<?> getType(IContext ctxt) throws MAccessorException;
  /**
   * Get generic collection type if accessor data is for a Collection
   * @param ctxt runtime context
   * @return generic type used
   * @throws MAccessorException if type cannot be computed or accessor data type is not a Collection
   */
  Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException;
  /**
   * Get generic collection types if accessor data is for a Collection
   * @param ctxt runtime context
   * @return generic type used
   * @throws MAccessorException if type cannot be computed or accessor data type is not a Collection
   */
  Class<?>[] getGenericTypes(IContext ctxt) throws MAccessorException;
  /** Clone current accessor */
  IAccessor clone();
}
