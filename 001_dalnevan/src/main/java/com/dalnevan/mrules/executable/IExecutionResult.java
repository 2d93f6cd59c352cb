package com.dalnevan.mrules.executable;

import java.io.Serializable;

/**
 * Represent result of a "execution" of an element.
 *
 */
public interface IExecutionResult extends Serializable
{
   /**
    * Return the condition state of this result.
    *
    * @return the condition state of this result
    */
   ExecutionResultState getConditionValidated();

   /**
    * Return the action state of this result.
    *
    * @return the action state of this result
    */
   ExecutionResultState getActionValidated();

   /**
    * Return true if this result contains directive.
    *
    * @return <code>true</code> if this result contains directive; otherwise <code>false</code>
    */
   boolean isContainingDirective();

   /**
    * (Optional) Get the directive (if any) to be used to influence the rules execution after the current step.
    *
    * @return the directive (if any; otherwise <code>null</code>)
    */
   IExecutionControlDirective getDirective();

   /**
    * (Optional) Gets the returned value (if any) for the current step.
    *
    * @return the returned value; <code>null</code> if nothing is returned
    */
   Object getReturnedValue();
}
