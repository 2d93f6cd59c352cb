/*
 * Abstract condition whose truth comes from one read accessor expected to yield a Boolean. compile
 * rejects a missing accessor and compiles it for Boolean reads between enterCompile and
 * exitCompile. pEvaluate treats null or false as false, and AbstractCondition.evaluate then XORs
 * in the not flag. Cost, equivalence, equality, hashing, cloning and text output all derive from
 * the accessor. A static initializer repeats the licence check and blocks class initialization if
 * it fails.
 */
package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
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
 * Only the accessor is persisted here; the not flag belongs to AbstractCondition.
 */
@PersistantProperties(properties =
{
    @PersistantProperty(property = "accessor")
})
public abstract class AbstractAccessorWrapperCondition
      extends AbstractCondition
{
  private static final long serialVersionUID = 2912465861364952459L;

  // The accessor may stay null until it is set; compile rejects null, and most other members use
  // it directly.
  private IReadAccessor accessor;

  public AbstractAccessorWrapperCondition()
  {}

  // The accessor is stored as given; compile checks it for null later.
  public AbstractAccessorWrapperCondition(final IReadAccessor pAccessor)
  {
    accessor = pAccessor;
  }

  /**
   * @see com.dalnevan.mrules.condition.ICondition#compile(com.dalnevan.mrules.context.compile.ICompilationContext)
   */
  @Override
  public void compile(final ICompilationContext pContext)
  throws MRuleValidationException
  {
    MAddonsUtils.enterCompile(pContext, this, null);

    if (accessor == null)
    {
      // A null accessor is reported against this condition before any accessor compilation is
      // attempted.
      throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "accessor"), this);
    }

    // Boolean.class is passed as the expected read type, which matches the cast in pEvaluate.
    accessor.compileRead(pContext, Boolean.class);

    MAddonsUtils.exitCompile(pContext, this, null);
  }


  /**
   * @see com.dalnevan.mrules.addon.IAddon#getEstimatedCost(com.dalnevan.mrules.context.compile.ICompilationContext)
   */
  @Override
  public CostInfo getEstimatedCost(final ICompilationContext pContext)
  throws MRuleValidationException
  {
    // cost of the accessor + cost of the condition
    // cost of the condition is one
    return accessor.getEstimatedReadCost(pContext).addEstimatedCost(1);
  }

  /**
   * {@inheritDoc}
   * @see
   * com.dalnevan.mrules.condition.AbstractCondition#pEvaluate(IExecutionContext)
   */
  @Override
  protected boolean pEvaluate(final IExecutionContext pContext)
  throws MConditionEvaluationException
  {
    try
    {
      // A non-Boolean value makes this cast throw ClassCastException, which
      // AbstractCondition.evaluate logs and rethrows.
      final Boolean lResult = (Boolean) accessor.get(pContext);
      // A null result counts as false. With not set, evaluate turns null into true.
      if (lResult != null && lResult) return true;
      return false;
    } catch (final MAccessorException e)
    {
      throw new MConditionEvaluationException(e, this);
    }

  }


  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.condition.ICondition#isCacheUsed()
   */
  @Override
  public boolean isCacheUsed()
  {
    // Delegates to the accessor, so caching and constant status follow the wrapped value.
    return getAccessor().isCacheUsed();
  }

  /**
   * Indicate if this object is a constant value.
   *
   * @return <code>true</code> if this object is a constant value
   */
  @Override
  public boolean isConstantValue()
  {
    return getAccessor().isConstantValue();
  }

  /**
   * The {@link com.dalnevan.mrules.condition.AbstractCondition#internalIsEquivalent(com.dalnevan.mrules.condition.ICondition)}
   * implementation.
   */
  @Override
  protected ConditionEquivalence internalIsEquivalent(final ICondition pTest)
  {
    if (pTest instanceof AbstractAccessorWrapperCondition)
    {
      // Any two wrappers with equal accessors are compared, even if their subclasses differ.
      final AbstractAccessorWrapperCondition lOther = (AbstractAccessorWrapperCondition) pTest;

      // If accessors are identical
      if (MBeanUtils.eq(lOther.getAccessor(), accessor))
      {
        if (MBeanUtils.eq(lOther.isNot(), isNot()))
        {
          // Same accessor and same not flag make the conditions EQUIVALENT; the same accessor with
          // opposite flags makes them NEGATED.
          return ConditionEquivalence.EQUIVALENT;
        }
        return ConditionEquivalence.NEGATED;
      }
    }

    return ConditionEquivalence.NONE;
  }

  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.condition.AbstractCondition#pToString(OuterWithLevel)
   */
  @Override
  protected void pToString(final OuterWithLevel pOuter)
  throws IOException
  {
    // The base toString adds the wrapping, so a negated accessor x prints as "(! (x))".
    pOuter.write(accessor);
  }


  @Override
  public AbstractAccessorWrapperCondition clone()
  {
    final AbstractAccessorWrapperCondition lClone = (AbstractAccessorWrapperCondition) super.clone();

    // The clone is given the result of cloneAddon for the accessor instead of sharing this
    // instance's field.
    lClone.accessor = MAddonsUtils.cloneAddon(accessor);

    return lClone;
  }


  @Override
  protected boolean pEquals(final AbstractCondition pO)
  {
    // The cast is safe because AbstractCondition.equals checks the exact class before calling
    // pEquals.
    final AbstractAccessorWrapperCondition lCondition = (AbstractAccessorWrapperCondition) pO;

    return MBeanUtils.eq(accessor, lCondition.accessor);
  }

  @Override
  protected int pHashCode()
  {
    // For example, an accessor hash of 3 gives 21, and the base hashCode multiplies by 7 again
    // when negated, giving 147.
    return 7 * MBeanUtils.computeHashCode(accessor);
  }

  /**
   * return the accessor value object
   *
   * @return the accessor value object
   */
  public IReadAccessor getAccessor()
  {
    return accessor;
  }

  /**
   * Change the accessor value object
   *
   * @param pAccessor The accessor value object to set.
   */
  public void setAccessor(final IReadAccessor pAccessor)
  {
    accessor = pAccessor;
  }

  // ================================================================================================

  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS;

  // Verifies the licence signature, version, module and expiry date
  static
  {
    // Expiry stays zero, meaning unlimited, unless index 4 of the licence text is non-blank.
    __LICENCE_ENDS = 0L;
    try
    {
      final Cipher lCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      lCipher.init(Cipher.DECRYPT_MODE,
          KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
          .toCharArray()))));
      // The embedded public key decrypts LC2, and the result must equal the SHA-256 digest of LC1.
      if (!Arrays.equals(lCipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Fields are split on pipes; indices 1, 2 and 4 hold the version, the modules and the
      // expiry.
      final String[] lParts = LicenceHelper.LC1.split("\\|");
      if (!lParts[4].trim().isEmpty())
      {
        __LICENCE_ENDS = Long.parseLong(lParts[4]);
      }
      if (!__LICENCE_VERSION.equals(lParts[1]))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lParts[1]));
      }
      // The module pattern passes whenever BRE occurs anywhere in the field.
      if (!lParts[2].matches(".*\\;?BRE\\;?.*"))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(lParts);
    } catch (final LicenceException e)
    {
      // Licence errors keep their specific message, and any other exception is wrapped as an
      // invalid licence.
      throw e;
    } catch (final Exception e)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence()
  {
    // Only a positive expiry that is earlier than the current time fails.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
