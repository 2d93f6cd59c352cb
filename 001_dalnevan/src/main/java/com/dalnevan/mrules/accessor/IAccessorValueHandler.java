package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;

/** Algorithm called when manipulating an accessor's value */
public interface IAccessorValueHandler {
  /**
   * Handle accessor's value
   * @param ctxt execution context
   * @param value value to manipulate
   * @return value manipulated
   */
  Object handleValue(IExecutionContext ctxt, Object value) throws MAccessorException;
}
