package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;

import java.util.Collection;

/**
 * Define accessor methods to use it as a reading accessor with/without collection without parameter
 */
public interface IReadAccessor extends IAccessor {
  /**
   * Compile current accessor for read mode
   * @param ctxt runtime context
   * @throws MRuleValidationException if a problem occurs validating this reading accessor
   */
  void compileRead(ICompilationContext ctxt) throws MRuleValidationException;
  /**
   * Compile current accessor for read mode using a source accessor
   * @param ctxt runtime context
   * @param source source accessor
   * @throws MRuleValidationException if a problem occurs validating this reading accessor
   */
  void compileRead(ICompilationContext ctxt, IAccessor source) throws MRuleValidationException;
  /**
   * Compile current accessor for read mode indicating expected returned type and no generic type
   * @param ctxt runtime context
   * @param expectedType expected returned type
   * @throws MRuleValidationException if a problem occurs validating this reading accessor
   */
  void compileRead(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException;
  /**
   * Compile current accessor for read mode indicating expected returned types
   * @param <G> generic type of collection
   * @param <C> collection returned type
   * @param ctxt runtime context
   * @param expectedType expected returned type
   * @param expectedGenericType expected generic returned type
   * @throws MRuleValidationException if a problem occurs validating this reading accessor
   */
  <G, C extends Collection<G>> void compileRead(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) throws MRuleValidationException;
  /**
   * Get read accessor estimated cost
   * @param ctxt compilation context
   * @return cost info of accessing data for read
   * @throws MRuleValidationException if cost cannot be estimated
   */
  CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException;
  /**
   * Get accessed value in read mode
   * @param ctxt runtime context
   * @return accessed value
   * @throws MAccessorException if value cannot be read
   */
  Object get(IExecutionContext ctxt) throws MAccessorException;
  /**
   * @return true if and only if getting object has to be done (even) when no value has been set
   */
  boolean isShouldIterate();
  /**
   * Create a copy of current accessor
   * @return copy
   */
  IReadAccessor clone();
  /**
   * @return if this is a constant value (independant of exprected target type)
   */
  boolean isConstantValue();
  /**
   * @return if this accessor can be considered as a constant value (and must impact on compilation) if it applied on another accessor
   */
  boolean isShouldBeWrappedToConstantValue();
  /** Define standalone reading interface */
  interface Standalone extends IReadAccessor {
    // No specific for IReadAccessor
  }
}
