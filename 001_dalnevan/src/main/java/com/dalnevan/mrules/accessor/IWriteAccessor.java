package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;

/**
 * Define accessor methods to use it as a write accessor
 */
public interface IWriteAccessor extends IAccessor {
  /**
   * Compile current accessor for write mode
   * @param ctxt runtime context
   * @throws MRuleValidationException when compiling error occurs
   */
  void compileWrite(ICompilationContext ctxt) throws MRuleValidationException;
  /**
   * Set value in write mode, reading it from a source read accessor
   * @param ctxt runtime context
   * @param source action to do
   * @return value modified
   * @throws MAccessorException is something went wrong
   */
  Object set(IExecutionContext ctxt, IReadAccessor source) throws MAccessorException;
  /**
   * Set value in write mode
   * @param ctxt runtime context
   * @param value value to write
   * @return set value
   * @throws MAccessorException if something went wrong
   */
  Object set(IExecutionContext ctxt, Object value) throws MAccessorException;
  /** Clone current write accessor */
  @Override
  IAccessor clone();
}
