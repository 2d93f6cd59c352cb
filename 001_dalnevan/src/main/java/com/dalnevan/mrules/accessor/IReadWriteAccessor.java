package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;

/**
 * Define accessor interface to read and write values with/without collection without parameter
 */
public interface IReadWriteAccessor extends IReadAccessor, IWriteAccessor {
  /**
   * Compile current accessor for both read and write modes
   * @param ctxt runtime context
   * @param fillModes true if and only if added/removed modes have to be specifically filled
   * @throws MRuleValidationException if a problem occurs validating this accessor
   */
  void compileReadWrite(ICompilationContext ctxt, boolean fillModes) throws MRuleValidationException;
  /**
   * Get value for any accessor concrete implementation
   * @param ctxt runtime context
   * @param fillModes true if and only if added/removed modes have to be specifically filled
   * @return accessed value
   * @throws MAccessorException if something went wrong
   */
  Object get(IExecutionContext ctxt, boolean fillModes) throws MAccessorException;
  /**
   * Create a copy of current accessor
   * @return copy
   */
  IReadWriteAccessor clone();
}
