package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
import com.dalnevan.mrules.util.CostInfo;

/**
 * This interface represents the base interface for all condition type.
 */
@PersistantProperties(properties = {
        @PersistantProperty(property = "not", defaultValue = "false")
})
public interface ICondition extends IAddon {

    /**
     * This method is called once before the first execution of the rule set. Compile time information may be retrieved
     * by methods.
     *
     * @param ctxt the {@link ICompilationContext}
     * @throws MRuleValidationException if a rule validation exception occurs
     */
    void compile(ICompilationContext ctxt) throws MRuleValidationException;

    /**
     * The method returns the cost to evaluate this condition
     *
     * @param ctxt the {@link ICompilationContext}
     * @return the estimated cost of the condition execution.
     * @throws MRuleValidationException if a compilation error occurs
     */
    CostInfo getEstimatedCost(ICompilationContext ctxt) throws MRuleValidationException;

    /**
     * This method evaluates the rule against the compilation informations and the evaluation context.
     *
     * @param ctxt       the {@link IExecutionContext}
     * @return a boolean value representing the rule result
     * @throws MConditionEvaluationException if an exception occurs
     */
    boolean evaluate(IExecutionContext ctxt) throws MConditionEvaluationException;

    /**
     * Composes a new condition with the current condition and the given condition evaluated as logical
     * AND/OR (specified by the parameter).
     *
     * @param operator  the operator
     * @param condition the condition to add
     * @return a new condition that composes the specified two conditions.
     */
    ICondition combine(ILogicalOperator operator, ICondition condition);

    /**
     * @see Object#clone()
     */
    ICondition clone();

    /**
     * Tells if the specified condition is equivalent to this condition.
     *
     * @param condition
     * @return the equivalence result
     */
    ConditionEquivalence isEquivalent(ICondition condition);

    /**
     * Tells if the condition computes at compile type.
     *
     * @return <code>true</code> if the condition computes at compile type otherwise <code>false</code>
     */
    boolean isConstantValue();

    /**
     * Tells if this condition should be wrapped to a constant condition. <code>all computable conditions at compile time must be wrapped</code>,
     * otherwise the result will be undefined.
     *
     * @return a boolean value
     */
    boolean isShouldBeWrappedToConstantValue();

    // When true, evaluate returns the inverse of the raw result. It is persisted with a default of
    // false and takes part in equals and hashCode.
    boolean isNot();

    // Changing this after a condition was put in a hashed collection changes its hash code. The
    // flag is read at every evaluation, not fixed at compile.
    void setNot(boolean not);
}
