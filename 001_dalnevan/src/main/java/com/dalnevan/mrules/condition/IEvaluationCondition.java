package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;

/**
 * This interface represents a base interface for conditions which use a source and a reference value to evaluate the condition.
 */
public interface IEvaluationCondition extends ICondition {

    /**
     * Gets the source value.
     *
     * @param ctxt the {@link IExecutionContext}
     * @return the source value
     * @throws MConditionEvaluationException
     */
    Object getSourceValue(IExecutionContext ctxt) throws MConditionEvaluationException;

    /**
     * Gets the reference value.
     *
     * @param ctxt the {@link IExecutionContext}
     * @return the reference value
     * @throws MConditionEvaluationException
     */
    Object getReferenceValue(IExecutionContext ctxt) throws MConditionEvaluationException;

    /**
     * Gets the source value type.
     *
     * @param ctxt the {@link IContext}
     * @return the source value type or <code>null</code>
     * @throws MConditionEvaluationException if an exception occurs
     */
    Class<?> getSourceType(IContext ctxt) throws MConditionEvaluationException;

    /**
     * Gets the reference value type.
     *
     * @param ctxt the {@link IContext}
     * @return the reference value type or <code>null</code>
     * @throws MConditionEvaluationException if an exception occurs
     */
    Class<?> getReferenceType(IContext ctxt) throws MConditionEvaluationException;

    /**
     * Gets the source value generic type.
     *
     * @param ctxt the {@link IContext}
     * @return the source value generic type or <code>null</code>
     * @throws MConditionEvaluationException if an exception occurs
     */
    Class<?> getSourceGenericType(IContext ctxt) throws MConditionEvaluationException;

    /**
     * Gets the reference value generic type.
     *
     * @param ctxt the {@link IContext}
     * @return the reference value generic type or <code>null</code>
     * @throws MConditionEvaluationException if an exception occurs
     */
    Class<?> getReferenceGenericType(IContext ctxt) throws MConditionEvaluationException;

    /**
     * @see Object#clone()
     */
    IEvaluationCondition clone();
}
