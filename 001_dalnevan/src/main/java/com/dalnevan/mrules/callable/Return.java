/*
 * Rule action that ends its enclosing callable and hands back an optional value. When the action
 * is registered, wasRegistered climbs the addon parent chain to the nearest ICallable and stores
 * that callable's name in appliesTo. compileExecutable compiles the value accessor for reading. At
 * run time, internalExecute reads the value and wraps it in an NA result with a
 * ReturnExecutionControlDirective aimed at appliesTo. A static initializer checks the licence data
 * when the class loads, and the class fails to initialize if the check throws.
 */
package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.action.AbstractBasicAction;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionControlDirective;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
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
 * Only the value accessor is persisted; appliesTo is transient and is filled again by
 * wasRegistered.
 */
@PersistantProperties(properties = {
    @PersistantProperty(property = "value")
})
public class Return
extends AbstractBasicAction
{
  private static final long serialVersionUID = 6850685262720209327L;

  /** The implementation id for the return callable mrules core. */
  public static final String RETURN_ID = "RETURN";

  // Optional accessor for the returned value; when it is null, execution returns null and toString
  // prints only the id.
  private IReadAccessor value;
  // Name of the target callable, set by wasRegistered and read by internalExecute, equals and
  // hashCode.
  private transient String appliesTo;

  /**
   * The string representation of the current mrules callable mrules core.
   *
   * @param pOuter the string builder to complete
   * @throws IOException
   */
  public void toString(final OuterWithLevel pOuter)
  throws IOException
  {
    pOuter.write(getImplementationId());

    // A bare return prints just RETURN; otherwise the output is RETURN, a space, then the
    // accessor's own output.
    if (value != null) pOuter.write(' ').write(value);
  }

  /**
   * @param context the compilation context
   * @param parent the added in addon
   * @param pAddonInfo the additional addon information
   * @exception MRuleValidationException exception during compilation
   * @see com.dalnevan.mrules.addon.IAddon#wasRegistered(com.dalnevan.mrules.context.compile.ICompilationContext,
   *   com.dalnevan.mrules.addon.IAddon,
   *   AddonInfo)
   */
  @Override
  public boolean wasRegistered(final ICompilationContext context, final IAddon parent, final AddonInfo pAddonInfo)
  throws MRuleValidationException
  {
    // Base registration runs before the parent search, so a validation error from it stops the
    // process before appliesTo is set.
    super.wasRegistered(context, parent, pAddonInfo);

    // Searching the applies to callable
    IAddon addon = parent;

    // Each step moves to the first parent the compilation context recorded for the current addon.
    // The walk stops at the first ICallable or at a missing parent.
    while (addon != null && !(addon instanceof ICallable))
    {
      final IAddon oldAddon = addon;
      final AddonInfo lParentInfo = context.getAddonInfo(addon);
      addon = lParentInfo.getParents().get(0);

      // An addon listed as its own first parent would loop forever. The walk stops there instead
      // and keeps that non-callable addon.
      if (oldAddon.equals(addon))
      {
        break;
      }
    }

    // The chain must reach some addon. A callable must also be named, because its name is what the
    // return directive targets.
    if (addon == null || (addon instanceof ICallable && addon.getName() == null))
    {
      throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_RETURN_PARENT, "name"), this);
    }

    appliesTo = addon.getName();

    return true;
  }

  /**
   * @see com.dalnevan.mrules.action.AbstractBasicAction#internalExecute(com.dalnevan.mrules.context.execute.IExecutionContext)
   */
  @Override
  protected IExecutionResult internalExecute(final IExecutionContext context)
  throws MActionExecutionException
  {
    try
    {
      // The value is read again on every execution, so it reflects the current context.
      final Object lResult = (value == null) ? null : value.get(context);

      // The message is built only when debugging is on, which avoids string work on normal runs.
      if (context.isDebugEnabled())
      {
        context.debug(new StringBuilder("Requesting return from ").append(appliesTo).
            append(" with returned value ").append(lResult).append('.').toString());
      }

      // Return the NA result with a return directive for the appliesTo
      return ExecutionResultWrapper.wrapForDirectiveAndReturnedValue(ExecutionResultState.NA.COND_NA,
          lResult, new ReturnExecutionControlDirective(RETURN_ID, appliesTo, getDebugInfo()));
    } catch (final MAccessorException exception)
    {
      // Accessor failures are rethrown as action execution failures, with the original as cause.
      throw new MActionExecutionException(exception);
    }
  }


  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.action.AbstractBasicAction#clone()
   */
  @Override
  public Return clone()
  {
    final Return lCloned = (Return) super.clone();
    // The copy gets whatever MAddonsUtils.cloneAddon returns for the accessor instead of keeping
    // this instance's reference.
    lCloned.value = MAddonsUtils.cloneAddon(value);
    return lCloned;
  }


  /**
   * {@inheritDoc}
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object pO)
  {
    if (pO == this) return true;
    // The classes must match exactly, so a subclass instance is never equal to a Return.
    if (pO == null || getClass() != pO.getClass()) return false;

    final Return lReturn = (Return) pO;

    // Equality depends on both the target callable and the value accessor, and hashCode combines
    // the same two fields.
    return MBeanUtils.eq(appliesTo, lReturn.appliesTo) && MBeanUtils.eq(value, lReturn.value);
  }


  /**
   * {@inheritDoc}
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return MBeanUtils.computeHashCode(appliesTo) + MBeanUtils.computeHashCode(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getImplementationId()
  {
    return RETURN_ID;
  }

  /**
   * @return the value
   */
  public IReadAccessor getValue()
  {
    return value;
  }

  /**
  * @param value the value to set
  */
  public void setValue(final IReadAccessor value)
  {
    this.value = value;
  }

  /**
   * @param context the compilation context
   * @throws MRuleValidationException if a validation problem is detected
   */
  @Override
  protected void compileExecutable(final ICompilationContext context)
  throws MRuleValidationException
  {
    // Only the optional accessor needs compiling; no expected type is passed, unlike the Boolean
    // read in condition wrappers.
    if (value != null) value.compileRead(context);
  }

  // ================================================================================================

  private final static class ReturnExecutionControlDirective
        extends ExecutionControlDirective
  {
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is private, so only Return creates these directives.
     */
    private ReturnExecutionControlDirective(final String pName, final String pAppliesTo,
          final String pDebugInfo)
    {
      super(pName, pAppliesTo, pDebugInfo);
    }

    /**
     * {@inheritDoc}
     * @see com.dalnevan.mrules.executable.ExecutionControlDirective#isApplyingTo(com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    public final boolean isApplyingTo(final IAddon pExecutable)
    {
      // This adds a rule to the base check. With a named target, the base result decides. With a
      // null target, only an IMRuleExecutionSet qualifies.
      return super.isApplyingTo(pExecutable) && (getAppliesTo() != null || pExecutable instanceof IMRuleExecutionSet);
    }
  }

  // ================================================================================================

  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS;

  // Verifies the licence signature, version, module and expiry date
  static
  {
    // Zero means no expiry, and it stays zero unless the fifth field of the licence text is
    // non-blank.
    __LICENCE_ENDS = 0L;
    try
    {
      final Cipher lCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      lCipher.init(Cipher.DECRYPT_MODE,
          KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
          .toCharArray()))));
      // Decrypts LC2 with the embedded RSA public key and requires it to equal the SHA-256 digest
      // of LC1's UTF-8 bytes.
      if (!Arrays.equals(lCipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is pipe-separated. Index 1 holds the version, index 2 the modules and index 4 the
      // expiry in epoch milliseconds.
      final String[] lParts = LicenceHelper.LC1.split("\\|");
      if (!lParts[4].trim().isEmpty())
      {
        __LICENCE_ENDS = Long.parseLong(lParts[4]);
      }
      if (!__LICENCE_VERSION.equals(lParts[1]))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lParts[1]));
      }
      // The pattern matches whenever BRE appears anywhere in the module field.
      if (!lParts[2].matches(".*\\;?BRE\\;?.*"))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(lParts);
    } catch (final LicenceException e)
    {
      // A LicenceException passes through unchanged. Any other failure, such as a bad key, a
      // missing field or an unparsable expiry, becomes an invalid-licence error.
      throw e;
    } catch (final Exception e)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence()
  {
    // For example, an expiry of 1000 is exceeded at time 1001. A zero or negative expiry never
    // expires.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
