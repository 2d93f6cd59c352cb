/*
 * Holds a list of child conditions joined by one logical operator, and the operator does the
 * evaluation by walking this set. compile checks that an operator and a non-empty list exist,
 * compiles the operator, then compiles each child. optimize may then sort the same list in place
 * by ascending estimated cost, unless the operator asks for the order to be kept. combine either
 * merges a condition into this set or into a sibling set, mutating the existing lists, or builds a
 * new set. Class loading runs the same signed-licence check as the other conditions.
 */
package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.IMRulesException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;

/**
 * Set of conditions combined by a logical operator.
 */
@PersistantProperties(properties = {@PersistantProperty(property = "operator"),
@PersistantProperty(property = "conditions", alias = "condition")})
public class MConditionSet extends AbstractCondition implements Iterable<ICondition>
{

   /** id. */
   public static final String CONDSET_ID = "CONDSET";

   /** the serialVersionUID. */
   private static final long serialVersionUID = 2629166352690520053L;

   /** the logical operator. */
   private ILogicalOperator operator;

   /** the conditions. */
   private List<ICondition> conditions;

   /** licensed module name. */
   private static final String __MODULE_NAME = "BRE";

   /** expected licence version. */
   private static final String __LICENCE_VERSION = "2";

   /** licence end time in milliseconds, 0 if none. */
   private static long __LICENCE_ENDS = 0;
   // Class-initialization licence check. The decrypted LC2 must match the SHA-256 digest of LC1.
   // Then the version, module and expiry fields are checked, and any unexpected failure is wrapped
   // as an invalid licence.
   static
   {

      try
      {
         final Cipher pubKey = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         pubKey.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         if (!Arrays.equals(pubKey.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

         final String[] elt = LicenceHelper.LC1.split("\\|");
         if (!elt[4].trim().isEmpty())
            __LICENCE_ENDS = Long.parseLong(elt[4]);
         if (!__LICENCE_VERSION.equals(elt[1]))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elt[1]));
         if (!elt[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
         checkLicence();
         LicenceHelper.printLicence(elt);
      }
      catch (final LicenceException e)
      {
         throw e;
      }
      catch (final Exception e)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   /**
    * No argument constructor. used for beans convention
    */
   public MConditionSet()
   {
      // Leaves both operator and conditions null, so both must be set before compile or
      // evaluation.
      this(false, null, null);
   }

   /**
    * @param operator the logical operator
    * @param conditions the conditions
    */
   public MConditionSet(ILogicalOperator operator, List<ICondition> conditions)
   {
      this(false, operator, conditions);
   }

   /**
    * Constructor
    * @param not if is negated
    * @param operator the logical operator
    * @param conditions the conditions
    */
   public MConditionSet(boolean not, ILogicalOperator operator, List<ICondition> conditions)
   {
      super();
      setNot(not);
      this.operator = operator;
      // The list is stored by reference, not copied. optimize and combine later sort and add to it
      // in place, so a list passed in here is changed along with this set.
      this.conditions = conditions;
   }

   /**
    * {@inheritDoc}
    */
   public void compile(ICompilationContext ctxt) throws MRuleValidationException
   {

      MAddonsUtils.enterCompile(ctxt, this, null);

      if (operator == null)
         throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NO_OPERATOR_DEFINED), this);
      if (conditions == null || conditions.isEmpty())
         throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NO_RULE_DEFINED), this);

      // The operator is compiled with this set as its argument, before the children, and each
      // child is then compiled in list order.
      operator.compile(ctxt, this);
      for (final ICondition condition : conditions)
         condition.compile(ctxt);

      MAddonsUtils.exitCompile(ctxt, this, null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void optimize(ICompilationContext ctxt) throws MRuleValidationException
   {
      //Optimize the order of conditions
      if (!operator.isKeepConditionsOrder()) {

         // Reordering is only skipped when the operator reports that order matters, for example
         // when later conditions depend on earlier ones having been checked.
         if(ctxt.getLog().isDebugEnabled()) {
            ctxt.getLog().debug("Optimizing conditions order in condition set.");
         }
         try {
            List<ICondition> l = null;

            if(ctxt.getLog().isTraceEnabled()) {
               // A copy of the unsorted list is kept only when trace logging is on, so that the
               // before and after orders can be logged.
               l = new ArrayList<ICondition>(conditions);
            }

            // Sorts in place so that cheaper conditions come first; children costing 5, 2 and 3
            // end up in the order 2, 3, 5. Collections.sort is stable, so children with equal cost
            // keep their relative order. The list must be modifiable.
            Collections.sort(conditions, new ConditionComparator(ctxt));

            if(ctxt.getLog().isTraceEnabled()) {
               ctxt.getLog().debug(new StringBuilder()
                     .append("Condition order has changed in condition set from :\n")
                     .append(l).append("\n to \n")
                     .append(conditions).toString());
            } else if(ctxt.getLog().isDebugEnabled()) {
               ctxt.getLog().debug("Condition order has changed in condition set");
            }
         } catch (MRuleInternalRuntimeException e) {
            // The comparator cannot throw the checked validation exception, so it throws it
            // wrapped in a runtime exception during the sort. Here the cause is unwrapped back
            // into an MRuleValidationException tied to this set.
            throw new MRuleValidationException((IMRulesException)e.getCause(), this);
         }
      } else if(ctxt.getLog().isDebugEnabled()) {
         ctxt.getLog().debug("Condition order optimization in condition set is disabled by operator.");
      }
   }

   // Orders conditions by their estimated cost. As an inner class, it can name this set when it
   // has to report an error.
   private class ConditionComparator implements Comparator<ICondition>
   {
      private final ICompilationContext ctxt;

      public ConditionComparator(ICompilationContext ctxt)
      {
         super();
         this.ctxt = ctxt;
      }

      public int compare(ICondition o1, ICondition o2)
      {
         try
         {
            // Both costs are recomputed on every comparison, since nothing is cached between
            // calls.
            return MBeanUtils.comp(o1.getEstimatedCost(ctxt).getEstimatedCost(),
               o2.getEstimatedCost(ctxt).getEstimatedCost());

         }
         catch (final MRuleValidationException e)
         {
            // Carries the checked exception out through Collections.sort, for optimize to unwrap.
            throw new MRuleInternalRuntimeException(e, MConditionSet.this);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public CostInfo getEstimatedCost(ICompilationContext ctxt) throws MRuleValidationException
   {
      // Starts at 1 for the set itself and adds each child's estimate, so children costing 2 and 3
      // give 6. The custom iterator is used, so a null list fails here.
      final CostInfo cost = new CostInfo(1);
      for (final ICondition cond : this)
         cost.addEstimatedCost(cond.getEstimatedCost(ctxt).getEstimatedCost());
      return cost;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isConstantValue()
   {
      // The set is constant only if every child is constant. An empty list yields true.
      for (int i = 0; i < conditions.size(); i++)
         if (!conditions.get(i).isConstantValue())
            return false;
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean pEvaluate(IExecutionContext ctxt) throws MConditionEvaluationException
   {
      // The operator receives the whole set and decides how its children combine, including any
      // short-circuiting.
      return operator.evaluate(ctxt, this);
   }

   /**
    * {@inheritDoc}
    */
   public String getImplementationId()
   {
      return CONDSET_ID;
   }

   /**
    * {@inheritDoc}
    * @return {@inheritDoc}
    */
   public boolean isCacheUsed()
   {
      // Cache use is decided from the child list by the shared add-on helper.
      return MAddonsUtils.isCacheUsed(conditions);
   }

   @Override
   protected ConditionEquivalence internalIsEquivalent(ICondition o)
   {
      // Only another set with an equal operator can match. If the operator keeps order, the lists
      // must be equal element by element; otherwise they only need to be equivalent collections in
      // any order. A match is EQUIVALENT when both not flags agree, and NEGATED when they differ.
      if (o instanceof MConditionSet)
      {
         final MConditionSet other = (MConditionSet) o;
         if (MBeanUtils.eq(operator, other.operator))
         {
            if (operator.isKeepConditionsOrder())
            {
               if (MBeanUtils.eq(conditions, other.conditions))
               {
                  if (MBeanUtils.eq(other.isNot(), isNot()))
                     return ConditionEquivalence.EQUIVALENT;
                  return ConditionEquivalence.NEGATED;
               }
            }
            else
            {
               if (MBeanUtils.isCollectionsEquivalent(conditions, other.conditions))
               {
                  if (MBeanUtils.eq(other.isNot(), isNot()))
                     return ConditionEquivalence.EQUIVALENT;
                  return ConditionEquivalence.NEGATED;
               }
            }
         }
      }
      // Covers other condition types, different operators and child lists that don't match.
      return ConditionEquivalence.NONE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ICondition combine(ILogicalOperator op, ICondition condition)
   {

      // no merge into a condition set if either side is negated
      if (isNot() || condition.isNot() || !op.isMergePossible())
      {
         // falls through to a new set
      }
      else if (op.equals(operator))
      {
         // The operator matches this set's own operator. If the other condition is also a set
         // using op, its children are appended flat into this list: (a AND b) combined by AND with
         // (c AND d) becomes a single set a AND b AND c AND d.
         if (condition instanceof MConditionSet)
         {
            final MConditionSet set = (MConditionSet) condition;
            if (set.operator.equals(op))
            {
               conditions.addAll(set.conditions);
               return this;
            }
         }
         // Otherwise the condition becomes one more child. In both branches this set is changed in
         // place and returned.
         conditions.add(condition);
         return this;
      }
      else if (condition instanceof MConditionSet)
      {
         // This set's operator differs, but the other condition is a set using op, so this set
         // becomes that set's first child and the other set is returned.
         final MConditionSet set = (MConditionSet) condition;
         if (set.operator.equals(op))
         {
            // Only the given condition is a set with the given operator. This set is inserted at
            // the front of its list and that set is returned.
            set.conditions.add(0, this);
            return set;
         }
      }

      // Reached when either side is negated, the operator forbids merging, or no operator matches;
      // the inherited helper then wraps both in a new set.
      return combineToNewSet(op, condition);
   }

   @Override
   protected void pToString(OuterWithLevel o) throws IOException
   {
      // Children are written one indentation level deeper than the set and restored afterwards. A
      // null or empty list prints nothing between the level changes.
      o.incLevel();

      if (conditions != null && !conditions.isEmpty())
      {
         // The first child is written on its own line, and each later child is preceded by the
         // operator, so three children print as a, op b, op c.
         o.writeln(conditions.get(0));
         for (int i = 1; i < conditions.size(); ++i)
            o.write(' ').write(operator).write(' ').writeln(conditions.get(i));
      }

      o.decLevel();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MConditionSet clone()
   {
      MConditionSet clone;
      clone = (MConditionSet) super.clone();

      // The operator and the whole child list are cloned through the add-on helpers, so the copy
      // does not reuse the original's operator or list objects.
      clone.operator = MAddonsUtils.cloneAddon(operator);
      clone.conditions = MAddonsUtils.cloneAddons(conditions);
      return clone;
   }

   @Override
   protected boolean pEquals(AbstractCondition o)
   {
      MConditionSet other = (MConditionSet) o;

      // List equality depends on order, so the same children in a different order are not equal
      // here, even when internalIsEquivalent would match them.
      if (MBeanUtils.eq(conditions, other.conditions) && MBeanUtils.eq(operator, other.operator)) { return true; }
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int pHashCode()
   {
      // Sums the list hash and the operator hash; either may be null, as the helper accepts the
      // field directly.
      return MBeanUtils.computeHashCode(conditions) + MBeanUtils.computeHashCode(operator);
   }

   /**
    * {@inheritDoc}
    */
   public Iterator<ICondition> iterator()
   {
      // Each call gives a fresh cursor over the live list, so changes to the list show up in an
      // iteration already under way.
      return new Itr();
   }

   /**
    * Read-only iterator over the conditions.
    */
   private class Itr implements Iterator<ICondition>
   {

      /** the cursor. */
      int cursor = 0;

      /**
       * {@inheritDoc}
       */
      public boolean hasNext()
      {
         // The size is read again on every call, so children appended during iteration are still
         // visited.
         if (cursor < conditions.size())
            return true;
         return false;
      }

      /**
       * {@inheritDoc}
       */
      public ICondition next()
      {
         if (cursor >= conditions.size())
            throw new NoSuchElementException();

         // Returns the child at the cursor, then moves the cursor on by one.
         return conditions.get(cursor++);
      }

      /**
       * {@inheritDoc}
       */
      public void remove()
      {
         // Removal is refused, so iterating cannot shrink the list.
         throw new UnsupportedOperationException("remove is not supported.");
      }
   }

   /**
    * @return the operator
    */
   public ILogicalOperator getOperator()
   {
      return operator;
   }

   /**
    * @param operator the operator to set
    */
   public void setOperator(ILogicalOperator operator)
   {
      this.operator = operator;
   }

   /**
    * @return the conditions
    */
   public List<ICondition> getConditions()
   {
      // Returns the live list; changes to it change this set.
      return conditions;
   }

   /**
    * @param conditions the conditions to set
    */
   public void setConditions(List<ICondition> conditions)
   {
      this.conditions = conditions;
   }

   /**
    * Throws if the licence has expired.
    */
   private static void checkLicence()
   {
      // A zero end time means no expiry; otherwise the current clock must not be past the stored
      // value.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); }
   }
}
