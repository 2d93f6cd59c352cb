/*
 * Wraps one child condition and inverts its result. Compile, cost, constancy, cache use, cloning,
 * equality and printing are all passed on to that child. The child must be set, through the
 * constructor or setCondition, before use: compile rejects a null child, but the other methods
 * that pass work to the child dereference it without checking. Equivalence takes the child's
 * answer and flips it, so NOT(x) compared with x reports NEGATED. The first time the class is
 * loaded, a signed-licence check runs, and a failure stops class initialization with a
 * LicenceException.
 */
package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Condition negating another condition.
 */
@PersistantProperties(properties = {@PersistantProperty(property = "condition")})
public class MConditionNot extends AbstractCondition
{
   /** constants. */
   public static final String NOT_ID = "NOT";

   /** the serialVersionUID. */
   private static final long serialVersionUID = 2912465861364952459L;

   /** a condition to negate. */
   private ICondition condition;

   /** licensed module name. */
   private static final String __MODULE_NAME = "BRE";

   /** expected licence version. */
   private static final String __LICENCE_VERSION = "2";

   /** licence end time in milliseconds, 0 if none. */
   private static long __LICENCE_ENDS = 0;
   // Runs once, when the class is initialized. The embedded RSA public key decrypts LC2, and the
   // result must equal the SHA-256 digest of LC1 taken as UTF-8 bytes. LC1 is therefore accepted
   // only when its signature matches.
   static
   {

      try
      {
         final Cipher pubKey = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         pubKey.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         if (!Arrays.equals(pubKey.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

         // LC1 is split on pipes. Field 1 holds the licence version, field 2 the module list, and
         // field 4 an optional end time in milliseconds. A string with too few fields fails with
         // an index error, which the generic catch below turns into an invalid-licence exception.
         final String[] elt = LicenceHelper.LC1.split("\\|");
         if (!elt[4].trim().isEmpty())
            __LICENCE_ENDS = Long.parseLong(elt[4]);
         if (!__LICENCE_VERSION.equals(elt[1]))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elt[1]));
         // The pattern accepts the module name anywhere in field 2, with or without neighbouring
         // semicolons, so a list such as "X;BRE;Y" passes, and so does "BRE" alone.
         if (!elt[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
         checkLicence();
         LicenceHelper.printLicence(elt);
      }
      catch (final LicenceException e)
      {
         // Licence exceptions are rethrown unchanged, so their specific message is not replaced by
         // the generic invalid-licence wrapping below.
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
   public MConditionNot()
   {

   }

   /**
    * Constructor
    *
    * @param condition a condition to negate
    */
   public MConditionNot(ICondition condition)
   {
      this.condition = condition;
   }

   /**
    * {@inheritDoc}
    */
   public void compile(ICompilationContext ctxt) throws MRuleValidationException
   {
      // Compilation is bracketed by enterCompile and exitCompile. A missing child throws before
      // anything is compiled, and exitCompile is then never reached.
      MAddonsUtils.enterCompile(ctxt, this, null);
      if (condition == null) { throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NO_RULE_DEFINED), this); }
      condition.compile(ctxt);
      MAddonsUtils.exitCompile(ctxt, this, null);
   }

   /**
    * {@inheritDoc}
    */
   public CostInfo getEstimatedCost(ICompilationContext ctxt) throws MRuleValidationException
   {
      // The cost is the child's estimate plus one for the negation itself, so a child estimated at
      // 4 gives 5.
      return condition.getEstimatedCost(ctxt).addEstimatedCost(1);
   }

   /**
    * {@inheritDoc}
    */
   public boolean isConstantValue()
   {
      // Negating a constant is still constant, so the child alone decides this.
      return condition.isConstantValue();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean pEvaluate(IExecutionContext ctxt) throws MConditionEvaluationException
   {

      // only if subcondition == false
      return !condition.evaluate(ctxt);
   }

   /**
    * {@inheritDoc}
    */
   public String getImplementationId()
   {
      return NOT_ID;
   }

   /**
    * {@inheritDoc}
    *
    * @return {@inheritDoc}
    */
   public boolean isCacheUsed()
   {
      return condition.isCacheUsed();
   }

   @Override
   protected void pToString(OuterWithLevel o) throws IOException
   {
      // Prints the implementation id with the child in square brackets, for example NOT[child].
      o.write(getImplementationId()).write('[').write(condition).write(']');
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MConditionNot clone()
   {
      MConditionNot clone;
      clone = (MConditionNot) super.clone();
      // Replaces the child reference that super.clone carried over with the result of cloneAddon,
      // so the copy does not rely on the original's child field.
      clone.condition = MAddonsUtils.cloneAddon(condition);
      return clone;
   }

   @Override
   protected boolean pEquals(AbstractCondition o)
   {
      MConditionNot other = (MConditionNot) o;
      // Two NOT conditions are equal when their children are equal.
      return MBeanUtils.eq(condition, other.condition);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int pHashCode()
   {
      // Scales the child's hash by 7 so this negation contributes its own factor to the result.
      return 7 * MBeanUtils.computeHashCode(condition);
   }

   @Override
   public ConditionEquivalence isEquivalent(ICondition o)
   {
      // The child decides equivalence against o, and this node then inverts that answer. A child
      // equivalent to o makes this node NEGATED, and a child negated relative to o makes it
      // EQUIVALENT. When this node carries its own not flag, the two inversions cancel, and the
      // child's answer is returned as is.
      final ConditionEquivalence eq = condition.isEquivalent(o);
      if (isNot())
         return eq;
      if (eq.isEquivalent())
         return ConditionEquivalence.NEGATED;
      if (eq.isNegated())
         return ConditionEquivalence.EQUIVALENT;
      return ConditionEquivalence.NONE;
   }

   @Override
   protected ConditionEquivalence internalIsEquivalent(ICondition o)
   {
      // The internal route uses the public method, so both give the same result.
      return isEquivalent(o);
   }

   /**
    * @return the condition
    */
   public ICondition getCondition()
   {
      return condition;
   }

   /**
    * @param condition the condition to set
    */
   public void setCondition(ICondition condition)
   {
      this.condition = condition;
   }

   /**
    * Throws if the licence has expired.
    */
   private static void checkLicence()
   {
      // An end time of 0 means the licence never expires. Otherwise the current clock must not be
      // past the stored millisecond value.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); }
   }
}
