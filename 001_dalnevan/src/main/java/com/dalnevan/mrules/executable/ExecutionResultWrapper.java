/*
 * Wraps an execution result so its condition and action states pass through unchanged while a
 * returned value or control directive can be replaced, and merges a rule's outcome into running
 * states through combine or combineIgnoringDirective. The static factories pick one of three
 * private subclasses, each overriding only the getters whose values it carries and delegating the
 * rest to the wrapped result. Loading the class also runs a licence check that makes class
 * initialisation fail on any mismatch, so every use of these wrappers depends on it passing.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Class used to wrap a result (e.g. for the returned value or a control flow directive).
 *
 */
public class ExecutionResultWrapper implements IExecutionResult
{
   private static final long serialVersionUID = -7328841573530274492L;

   /**
    * Wrapped result that answers every getter a subclass does not override; it is not
    * null-checked, so a null here fails on the first delegated call.
    */
   private final IExecutionResult result;

   public ExecutionResultWrapper(IExecutionResult result)
   {
      this.result = result;
   }

   @Override
   public ExecutionResultState getConditionValidated()
   {
      return this.result.getConditionValidated();
   }

   @Override
   public ExecutionResultState getActionValidated()
   {
      return this.result.getActionValidated();
   }

   @Override
   public boolean isContainingDirective()
   {
      return this.result.isContainingDirective();
   }

   @Override
   public IExecutionControlDirective getDirective()
   {
      return this.result.getDirective();
   }

   @Override
   public Object getReturnedValue()
   {
      return this.result.getReturnedValue();
   }

   /**
    * Returns only the directly wrapped result; results built by combine can nest, so this may
    * itself be a wrapper.
    */
   public IExecutionResult getResult()
   {
      return result;
   }

   public static IExecutionResult wrapForReturnedValue(IExecutionResult result, Object returnedValue)
   {
      return new ReturnedValueWrapper(result, returnedValue);
   }

   public static IExecutionResult wrapForDirective(IExecutionResult result, IExecutionControlDirective directive)
   {
      return new DirectiveWrapper(result, directive);
   }

   public static IExecutionResult wrapForDirectiveAndReturnedValue(IExecutionResult result, Object returnedValue, IExecutionControlDirective directive)
   {
      return new ReturnedValueAndDirectiveWrapper(result, returnedValue, directive);
   }

   /**
    * Combine the states and replace the returned value (only if not null) and ignore directive.
    *
    * @param states result states
    * @param returnedValue returned value
    * @return the combined result
    */
   public static IExecutionResult combineIgnoringDirective(IExecutionResult states, IExecutionResult returnedValue)
   {
      // Example: if states is OK/OK with no value and the other result returns 5, the outcome
      // answers getReturnedValue with 5 while getDirective and isContainingDirective still come
      // from states, because ReturnedValueWrapper does not override them.
      if (returnedValue.getReturnedValue() == null)
         // Keep the last returned value
         return states;
      // We NEVER keep last directive so ignore the returnedValue.getDirective()
      return wrapForReturnedValue(states, returnedValue.getReturnedValue());
   }

   /**
    * Combine the states and replace the returned value and directive (only if not null).
    *
    * @param states result states
    * @param returnedValueAndDirective returned value AND/OR directive (returned object of another rule)
    * @return the combined result
    */
   public static IExecutionResult combine(IExecutionResult states, IExecutionResult returnedValueAndDirective)
   {
      // Four cases by which of the two values is null; each non-null value replaces the one from
      // states, and each null one falls through to the getter of states. Example: states carrying
      // value A and directive D, plus a result with value B and no directive, gives B and D.
      if (returnedValueAndDirective.getReturnedValue() == null && returnedValueAndDirective.getDirective() == null)
         // Keep the last returned value AND keep the last directive
         return states;
      else if (returnedValueAndDirective.getReturnedValue() == null)
         // Keep last returnValue, Add the new directive
         return wrapForDirective(states, returnedValueAndDirective.getDirective());
      else if (returnedValueAndDirective.getDirective() == null)
         // Keep last directive, Add the new returnValue
         return wrapForReturnedValue(states, returnedValueAndDirective.getReturnedValue());
      else
         // Replace last directive with new directive AND replace last returnedValue with the new returned value
         return wrapForDirectiveAndReturnedValue(states, returnedValueAndDirective.getReturnedValue(), returnedValueAndDirective.getDirective());
   }

   // Implementations --------------------------------

   private static class ReturnedValueAndDirectiveWrapper extends ExecutionResultWrapper
   {
      private static final long serialVersionUID = -4846053073687594619L;

      private final Object returnedValue;
      private final IExecutionControlDirective directive;

      public ReturnedValueAndDirectiveWrapper(IExecutionResult result, Object returnedValue, IExecutionControlDirective directive)
      {
         super(result);
         this.returnedValue = returnedValue;
         this.directive = directive;
      }

      @Override
      public Object getReturnedValue()
      {
         return this.returnedValue;
      }

      @Override
      public IExecutionControlDirective getDirective()
      {
         return this.directive;
      }

      @Override
      public boolean isContainingDirective()
      {
         // Derived from the stored directive rather than delegated, so a null directive here hides
         // any directive of the wrapped result.
         return this.directive != null;
      }
   }

   private static class DirectiveWrapper extends ExecutionResultWrapper
   {
      private static final long serialVersionUID = -4846053073687594619L;

      private final IExecutionControlDirective directive;

      public DirectiveWrapper(IExecutionResult result, IExecutionControlDirective directive)
      {
         super(result);
         this.directive = directive;
      }

      @Override
      public IExecutionControlDirective getDirective()
      {
         return this.directive;
      }

      @Override
      public boolean isContainingDirective()
      {
         return this.directive != null;
      }
   }

   /**
    * Overrides only the returned value; the directive and isContainingDirective still come from
    * the wrapped result.
    */
   private static class ReturnedValueWrapper extends ExecutionResultWrapper
   {
      private static final long serialVersionUID = -4846053073687594619L;

      private final Object returnedValue;

      public ReturnedValueWrapper(IExecutionResult result, Object returnedValue)
      {
         super(result);
         this.returnedValue = returnedValue;
      }

      @Override
      public Object getReturnedValue()
      {
         return this.returnedValue;
      }
   }

   //Licence check data
   private static final String __MODULE_NAME = "BRE";
   private static final String __LICENCE_VERSION = "2";
   /**
    * End time in epoch milliseconds read from the licence data; zero, kept when that field is
    * blank, means no expiry.
    */
   private static long __LICENCE_ENDS = 0;

   /** Validate the licence */
   static
   {
      try
      {
         // Checks that the cipher output over LC2, using the embedded RSA public key, equals the
         // SHA-256 digest of the UTF-8 bytes of LC1; only then are the pipe-separated LC1 fields
         // read, where field 1 must be "2" and field 2 must name the module.
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(2, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {
            // The pipe is escaped because split takes a regex; fewer than five fields makes lc[4]
            // throw, and that, like an unparsable field 4, reaches the generic catch and becomes
            // an invalid-licence error.
            String[] lc = LicenceHelper.LC1.split("\\|");
            if (!lc[4].trim().isEmpty())
               __LICENCE_ENDS = Long.parseLong(lc[4]);
            if ("2".equals(lc[1]))
            {
               // Both semicolons are optional in the pattern, so any field 2 containing "BRE"
               // anywhere passes.
               if (lc[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
               {
                  // Expiry is checked only after version and module match, and the licence is
                  // printed only if it has not expired.
                  checkLicence();
                  LicenceHelper.printLicence(lc);
               }
               else
                  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            else
               throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc[1]));
         }
         else
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      catch (LicenceException l)
      {
         // Rethrown unchanged so the generic catch below does not rewrap it as invalid; thrown
         // from a static initialiser, either exception makes initialisation of this class fail.
         throw l;
      }
      catch (Exception e)
      {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   private static void checkLicence()
   {
      // Reads the current clock, but the only call is the one in the static block, so expiry is
      // checked once per class load.
      if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
   }
}
