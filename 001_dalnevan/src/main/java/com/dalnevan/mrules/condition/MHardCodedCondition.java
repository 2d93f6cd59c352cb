/*
 * A leaf condition that always evaluates to its stored boolean. It needs no compilation, has a
 * fixed cost of 1, reports itself constant and refuses to be wrapped as a constant-value operator.
 * Its equivalence test compares effective values, that is, the stored boolean combined with the
 * not flag, so any two hard-coded conditions are either equivalent or negated. Loading the class
 * runs the signed-licence check on LC1 and LC2, and a failure stops class initialization.
 */
package com.dalnevan.mrules.condition;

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
 * Condition with a fixed boolean value.
 */
public class MHardCodedCondition extends AbstractCondition
{

   /** the serialVersionUID. */
   private static final long serialVersionUID = 1L;

   /** the value. */
   private boolean val;

   /** licensed module name. */
   private static final String __MODULE_NAME = "BRE";

   /** expected licence version. */
   private static final String __LICENCE_VERSION = "2";

   /** licence end time in milliseconds, 0 if none. */
   private static long __LICENCE_ENDS = 0;
   /**
    * Class-initialization licence check. The decrypted LC2 must equal the SHA-256 digest of LC1.
    * Then the version, module list and optional end time taken from LC1's pipe-separated fields
    * are checked.
    */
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
    * Constructor
    */
   public MHardCodedCondition()
   {
      // val keeps its default of false, so a condition built this way evaluates false until setVal
      // is called.
      super();
   }

   /**
    * Constructor
    * @param val the value
    */
   public MHardCodedCondition(boolean val)
   {
      super();
      // The fixed result returned on every evaluation.
      this.val = val;
   }

   /**
    * {@inheritDoc}
    */
   public String getImplementationId()
   {
      return "HARD_CODED_CONDITION";
   }

   /**
    * {@inheritDoc}
    */
   public void compile(ICompilationContext ctxt) throws MRuleValidationException
   {
      // nothing to do
   }

   /**
    * {@inheritDoc}
    */
   public CostInfo getEstimatedCost(ICompilationContext ctxt)
   {
      // A fixed cost of 1 is the cheapest possible, so cost-based ordering in a condition set
      // tends to put this condition first.
      return new CostInfo(1);
   }

   /**
    * {@inheritDoc}
    */
   public boolean isConstantValue()
   {
      // The result never depends on the execution context.
      return true;
   }

   /**
    * {@inheritDoc}<br>
    * A hard coded condition should never be wrapped to a constant value operator
    */
   @Override
   public boolean isShouldBeWrappedToConstantValue()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean pEvaluate(IExecutionContext ctxt) throws MConditionEvaluationException
   {
      // No context is read; the stored value is the whole result.
      return val;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean pEquals(AbstractCondition o)
   {
      MHardCodedCondition other = (MHardCodedCondition) o;
      // Two hard-coded conditions are equal only when their stored values match.
      return MBeanUtils.eq(val, other.val);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int pHashCode()
   {
      // prime numbers for the hashcode
      if (val)
         return 7;
      // true hashes to 7 and false to 31, so the two values never collide.
      return 31;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MHardCodedCondition clone()
   {
      // The only instance field is a primitive boolean, so the superclass copy is enough.
      return (MHardCodedCondition) super.clone();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void pToString(OuterWithLevel o) throws IOException
   {
      // Prints the id followed by the value in parentheses, for example
      // HARD_CODED_CONDITION(true).
      o.write(getImplementationId()).write('(').write(Boolean.valueOf(val)).write(')');
   }

   /**
    * {@inheritDoc}
    * @return {@inheritDoc}
    */
   public boolean isCacheUsed()
   {
      // Reports true, unlike the composite conditions, which ask their children.
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected ConditionEquivalence internalIsEquivalent(ICondition o)
   {
      if (o instanceof MHardCodedCondition)
      {
         final MHardCodedCondition other = (MHardCodedCondition) o;
         // Each side's effective value is its not flag XORed with val. For example, this side with
         // val true and no negation gives true, and the other side with val false but negated also
         // gives true, so the two are EQUIVALENT.
         if (MBeanUtils.eq(other.isNot() ^ other.val, isNot() ^ val))
            return ConditionEquivalence.EQUIVALENT;
         return ConditionEquivalence.NEGATED;
      }
      // A condition of any other type is never compared by value.
      return ConditionEquivalence.NONE;
   }

   /**
    * @return the val
    */
   public boolean isVal()
   {
      return val;
   }

   /**
    * @param val the val to set
    */
   public void setVal(boolean val)
   {
      this.val = val;
   }

   /**
    * Throws if the licence has expired.
    */
   private static void checkLicence()
   {
      // An end time of 0 disables expiry; otherwise, a clock past the stored milliseconds throws
      // an expired-licence exception.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); }
   }

}
