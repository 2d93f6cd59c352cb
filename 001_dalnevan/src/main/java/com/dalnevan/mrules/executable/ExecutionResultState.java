package com.dalnevan.mrules.executable;

/**
 * An enum to specify the state of a result, for conditions as well as for actions.
 * <p>
 * Each state also provides the {@link IExecutionResult} instances (COND_NA, COND_KO, COND_OK, COND_PARTIAL)
 * whose action state is this state, one for each condition state.
 */
public enum ExecutionResultState
{
   /** No state. Combining it with another state gives the other state. */
   NA
   {
      // NA is the neutral element, so NA.combineActionState(x) is x for every x, including
      // PARTIAL.
      @Override
      public final ExecutionResultState combineActionState(ExecutionResultState nextActionState)
      {
         return nextActionState;
      }
   },

   /** Failed. Combined with anything other than KO or NA, gives PARTIAL. */
   KO
   {
      @Override
      public final ExecutionResultState combineActionState(ExecutionResultState nextActionState)
      {
         // A failure mixed with a success or an already mixed state gives PARTIAL. KO then NA
         // stays KO.
         if (nextActionState != KO && nextActionState != NA)
            return PARTIAL;
         return KO;
      }
   },

   /** A mix between OK and KO. Combining it with any state stays PARTIAL. */
   PARTIAL
   {
      @Override
      public final ExecutionResultState combineActionState(ExecutionResultState nextActionState)
      {
         // PARTIAL absorbs every state, so a mixed sequence can never go back to OK or KO.
         return PARTIAL;
      }
   },

   /** Succeeded. Combined with anything other than OK or NA, gives PARTIAL. */
   OK
   {
      @Override
      public final ExecutionResultState combineActionState(ExecutionResultState nextActionState)
      {
         if (nextActionState != OK && nextActionState != NA)
            return PARTIAL;
         return OK;
      }
   };

   /**
    * Return the result whose action state is this state and whose condition state is the given one.
    *
    * @param conditionResult condition state of the returned result.
    * @return the result
    */
   public IExecutionResult getForCondition(ExecutionResultState conditionResult)
   {
      // A null argument throws NullPointerException at this switch. All four constants have a
      // case, so the return below is not reached for a non-null argument.
      switch (conditionResult)
      {
      case NA :
         return COND_NA;
      case KO :
         return COND_KO;
      case OK :
         return COND_OK;
      case PARTIAL :
         return COND_PARTIAL;
      }
      return null;
   }

   /**
    * Combine the current condition state with the next one.
    * NA gives the next state; otherwise the result is OK if one of both states is OK, KO if not.
    */
   public ExecutionResultState combineConditionState(ExecutionResultState nextConditionState)
   {
      // Unlike the action combination, PARTIAL is not kept here: PARTIAL combined with KO gives
      // KO, and only NA passes a PARTIAL next state through.
      if (this == NA)
         return nextConditionState;
      if (this == OK || nextConditionState == OK)
         return OK;
      return KO;
   }

   /**
    * Combine the current action state with the next one.
    */
   public abstract ExecutionResultState combineActionState(ExecutionResultState nextActionState);

   /**
    * Each constant holds its own four shared results, so OK.COND_KO reports condition KO and
    * action OK without allocating a result per execution.
    */
   public final IExecutionResult COND_NA = new ConditionResult()
   {
      private static final long serialVersionUID = 1;

      @Override
      public ExecutionResultState getConditionValidated()
      {
         return NA;
      }
   };
   public final IExecutionResult COND_KO = new ConditionResult()
   {
      private static final long serialVersionUID = 1;

      @Override
      public ExecutionResultState getConditionValidated()
      {
         return KO;
      }
   };
   public final IExecutionResult COND_OK = new ConditionResult()
   {
      private static final long serialVersionUID = 1;

      @Override
      public ExecutionResultState getConditionValidated()
      {
         return OK;
      }
   };
   public final IExecutionResult COND_PARTIAL = new ConditionResult()
   {
      private static final long serialVersionUID = 1;

      @Override
      public ExecutionResultState getConditionValidated()
      {
         return ExecutionResultState.PARTIAL;
      }
   };

   // Inner class for COND_NA, COND_OK, COND_KO, COND_PARTIAL
   private abstract class ConditionResult implements IExecutionResult
   {
      private static final long serialVersionUID = 1;

      @Override
      public ExecutionResultState getActionValidated()
      {
         // The action state is the enclosing constant, which is why ConditionResult is an inner
         // class rather than a static one.
         return ExecutionResultState.this;
      }

      @Override
      public String toString()
      {
         // For OK.COND_KO this gives "Result: [condition: KO / action:OK]".
         return new StringBuilder("Result: [condition: ").append(getConditionValidated()).append(" / action:").append(getActionValidated()).append(']').toString();
      }

      @Override
      public boolean isContainingDirective()
      {
         return false;
      }

      @Override
      public IExecutionControlDirective getDirective()
      {
         return null;
      }

      @Override
      public Object getReturnedValue()
      {
         return null;
      }
   }
}
