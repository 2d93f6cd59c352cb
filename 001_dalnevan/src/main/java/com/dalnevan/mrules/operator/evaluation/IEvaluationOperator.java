package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;

/**
 * Generic interface for evaluation operators definition.
 */

public interface IEvaluationOperator extends IAddon {
    /**
     * Pre-compile the operator connected to the given condition.
     * @param ctxt compilation context
     * @param condition condition to pre-compile
     * @throws MRuleValidationException thrown if operator is not valid for operands,
     * or if need information is missing.
     */
    void compile(final ICompilationContext ctxt,
		 final IEvaluationCondition condition)
	throws MRuleValidationException;
    /**
     * Evaluates the condition.<br/>
     * @param ctxt context passed to retrieve values of the condition
     * @param condition condition to evaluate
     * @return <code>true</code> if and only if evaluation succeeds.
     * @throws MConditionEvaluationException if an error occurs during the
     * evaluation (mainly resolution or conversion problems).
     */
    boolean evaluate(final IExecutionContext ctxt,
		     final IEvaluationCondition condition)
	throws MConditionEvaluationException;
    /**
     * Returns a string representation of the operator.<br/>
     * <strong>NOTE: this method should never return <code>null</code>.</strong>
     */
    String getRepresentation();
    /**
     * Returns the expected value type for the source value; same expected type as returned.
     * <code>getSourceExpectedType().isAssignableFrom(returnValue) == true</code> should be
     * always true, otherwise a conversion during compile time will be performed.<br/>
     * <strong>NOTE: if this method returns <code>void.class</code> or <code>null</code>,
     * the evaluation operator does not support source value, and it will not be retrieved
     * at evaluation time.</strong>
     */
    Class<?> getSourceExpectedType();
    /**
     * Returns the expected reference value type for the condition; same expected type as returned.
     * <code>getReferenceExpectedType(src,srcGen).isAssignableFrom(returnValue) == true</code>
     * should be always true, otherwise a conversion during compile time will be performed.<br/>
     * <strong>NOTE: if this method returns <code>void.class</code> or <code>null</code>,
     * the evaluation operator does not support reference value, and it will not be retrieved
     * at evaluation time.</strong>
     * @param srcType expected value type for the source (can be null)
     * @param srcGenericType expected value generic type for the source (can be null)
     */
    Class<?> getReferenceExpectedType(final Class<?> srcType,
				      final Class<?> srcGenericType);
    /**
     * Returns the expected value type for the reference; should be the same expected type
     * returned. <code>getReferencePreferredType().isAssignableFrom(returnValue) == true</code>
     * should be always true, otherwise a conversion during compile time will be performed.<br/>
     * <strong>NOTE: if this method returns <code>void.class</code>, any reference object will
     * be assignable to. If it returns <code>null</code>, the reference value will not be
     * converted.</strong>
     * @param srcType expected value type for the source (can be null)
     * @param srcGenericType expected value generic type for the source (can be null)
     */
    Class<?> getReferencePreferredType(final Class<?> srcType,
				       final Class<?> srcGenericType);
    /**
     * Returns the operator that should inverse the result (e.g. compares
     * values inversely).
     * @return the inverse operator if any, <code>null</code> otherwise
     */
    IEvaluationOperator getInverted();
    /**
     * Returns the operator that should negate the result (e.g. <code>EQ</code>
     * returns <code>NE</code>).
     * @return the negated operator if any, <code>null</code> otherwise
     */
    IEvaluationOperator getNegated();
    /**
     * Clones the evaluation operator; clones are used to avoid problems caused by
     * pre-compilation (operators can have sub-evaluation conditions).
     */
    IEvaluationOperator clone();
}
