package com.dalnevan.mrules.operator.logical;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;

/**
 * Represents the interface which all logical operators must implement.<br/>
 * A logical operator is something which controls conditions evaluations.<br/>
 * How the conditions are evaluated and in which order are defined by the operator.<br/>
 */
public interface ILogicalOperator
        extends IAddon {

    /**
     * Compiles the operator and its context as necessary.<br/>
     * An exception must be thrown by the addon if a problem occurs during compilation.<br/>
     * 
     * @param ctxt
     *            The compilation context.
     * @param conditions
     *            The conditions owned by the logical operator.
     * @throws MRuleValidationException
     *             Thrown when a compilation error occurs.<br/>
     */
    void compile(ICompilationContext ctxt, Iterable<ICondition> conditions)
            throws MRuleValidationException;

    /**
     * Evaluates this operator on behalf of the specified conditions and context.<br/>
     * <p>
     * The evaluation process of the conditions and its order depends only on the implementation of the logical
     * operator.<br/>
     * </p>
     * <p>
     * An exception must be thrown by the addon if a problem occurs during evaluation.<br/>
     * </p>
     * 
     * @param ctxt
     *            The execution context of the evaluation in progress.
     * @param conditions
     *            The conditions owned by the logical operator.
     * @return {@code true} if this operator condition evaluates to true, {@code false} otherwise.
     * @throws MConditionEvaluationException
     *             Thrown when an evaluation error occurs.
     */
    boolean evaluate(IExecutionContext ctxt, Iterable<ICondition> conditions)
            throws MConditionEvaluationException;

    /**
     * @return A weight used in the merge process to determine if the current logical operator will be adopted or not.
     */
    int getWeight();

    /**
     * @return {@code true} if during the evaluation, the iteration of the conditions must be done in the order it was
     *         registered.<br/>
     *         {@code false}, otherwise.<br/>
     */
    boolean isKeepConditionsOrder();

    /**
     * @return {@code true} when it is possible to merge this operator with other logical operators.<br/>
     *         {@code false}, otherwise.<br/>
     */
    boolean isMergePossible();

    /**
     * @return The representation id.
     */
    String getRepresentation();

    /**
     * @return A copy of this operator.
     */
    ILogicalOperator clone();

}
