package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;

import java.util.Map;

import javax.rules.admin.Rule;

/**
 * Basic interface of all executable elements.
 *
 */
public interface IExecutable extends IAddon, Rule
{
   /**
    * An {@link IExecutable} returning a value, which can give an estimated cost of reading that value.
    */
   public interface ValueReturning extends IExecutable
   {
      /** Give the estimated cost of reading the value.
       *
       * @param ctxt The compilation context.
       * @return The estimated cost
       */
      CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException;
   }

   /** Compile the executable before execution.
    *
    * @param ctxt Compilation context.
    */
   void compile(ICompilationContext ctxt) throws MRuleValidationException;

   /** Execute the executable.
    *
    * @param ctxt Context.
    * @return the execution result, which may hold a directive or a returned value.
    */
   IExecutionResult execute(IExecutionContext ctxt) throws MExecutionException;

   /** Get a new executable object with the same properties. */
   IExecutable clone();

   /** Remove a transient property of this executable. */
   void removeProperty(Object key);

   /** Return true if the executable has this specific transient property. */
   boolean hasProperty(Object key);

   /** Return true if some transient property has been stored. */
   boolean hasProperties();

   /** Gets all the transient properties. */
   Map<Object, Object> getProperties();
}
