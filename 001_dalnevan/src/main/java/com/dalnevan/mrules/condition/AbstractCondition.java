package com.dalnevan.mrules.condition;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.operator.logical.ILogicalOperator;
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
import java.util.List;

import javax.crypto.Cipher;

/**
 * Base implementation of the {@link ICondition} interface.
 */
public abstract class AbstractCondition
    extends AbstractAddon
    implements ICondition
{
  private static final long serialVersionUID = -9051617294988425327L;

  private boolean not;

  /**
   * Evaluate this condition in the current context
   *
   * @param pContext the current execution context
   * @return the boolean result of the evaluation
   * @throws MConditionEvaluationException
   *           if an evaluation problem occurs
   */
  public boolean evaluate(final IExecutionContext pContext)
    throws MConditionEvaluationException
  {
    try
    {
      MAddonsUtils.debugEntering(pContext, this);
      // XOR applies negation: not=true with pEvaluate=true gives false, and not=false passes the
      // result through unchanged.
      final boolean lValue = isNot() ^ pEvaluate(pContext);
      MAddonsUtils.debugExiting(pContext, this, lValue);
      return lValue;
    } catch (final MConditionEvaluationException e)
    {
      // Failures are logged as a debug exit and rethrown unchanged. Errors bypass both handlers
      // and are not logged.
      MAddonsUtils.debugExitError(pContext, this, e);
      throw e;
    } catch (final RuntimeException e)
    {
      MAddonsUtils.debugExitError(pContext, this, e);
      throw e;
    }
  }

  /**
   * Evaluate the condition
   *
   * @param pContext the current execution context
   * @return the boolean result of the evaluation
   * @throws MConditionEvaluationException
   *           if an evaluation problem occurs
   */
  protected abstract boolean pEvaluate(final IExecutionContext pContext)
    throws MConditionEvaluationException;

  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.addon.AbstractAddon#clone()
   */
  @Override
  public AbstractCondition clone()
  {
    return (AbstractCondition) super.clone();
  }

  /**
   * {@inheritDoc}
   * In this default implementation return <code>isConstantValue()</code>.
   */
  @Override
  public boolean isShouldBeWrappedToConstantValue()
  {
    // By default, only constant conditions are wrapped to a constant value.
    return isConstantValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConditionEquivalence isEquivalent(final ICondition pTest)
  {
    // Fail safe
    if (pTest == null) return ConditionEquivalence.NONE;

    // Let the negation condition perform the check
    if (pTest instanceof MConditionNot)
    {
      // A negation wrapper does the check with the roles swapped, so internalIsEquivalent never
      // receives an MConditionNot.
      return pTest.isEquivalent(this);
    }

    return internalIsEquivalent(pTest);
  }

  /**
   * This method do equivalence check between the current condition and the test condition pTest.
   * The test condition is not a {@link MConditionNot}.
   *
   * @param pTest The condition to test
   * @return indicate the level of the equivalence
   */
  protected abstract ConditionEquivalence internalIsEquivalent(final ICondition pTest);

  /**
   * Write this condition in the specified outer.
   *
   * @param pOuter the string builder to complete
   * @throws IOException
   */
  public final void toString(final OuterWithLevel pOuter)
    throws IOException
  {
    pOuter.write('(');
    // Output is "(x)", or "(! (x))" when negated.
    if (isNot()) pOuter.write("! (");
    pToString(pOuter);
    if (isNot()) pOuter.write(')');
    pOuter.write(')');
  }

  /**
   * Return the toString function for the condition.
   *
   * @param pOuter the string builder to complete
   * @throws IOException
   */
  protected abstract void pToString(final OuterWithLevel pOuter)
    throws IOException;

  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.addon.AbstractAddon#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(final Object pO)
  {
    if (pO == this) return true;
    if (pO == null || getClass() != pO.getClass()) return false;

    final AbstractCondition lCondition = (AbstractCondition) pO;

    // Equal only for the same concrete class, the same not flag and a matching pEquals. Subclasses
    // compare their own fields only.
    return MBeanUtils.eq(not, lCondition.not) && pEquals(lCondition);
  }

  /**
   * return <code>true</code> if both object are equals. The <code>equals</code> method of the
   * {@link com.dalnevan.mrules.condition.AbstractCondition} already checks if the objects are the same
   * and of the same class, and if the not state is identical.
   *
   * @param pO the object to test
   * @return <code>true</code> if both object are equals.
   */
  abstract protected boolean pEquals(final AbstractCondition pO);

  /**
   * {@inheritDoc}
   * @see com.dalnevan.mrules.addon.AbstractAddon#hashCode()
   */
  @Override
  public final int hashCode()
  {
    // Negated conditions hash to 7 times the base hash, for example 5 becomes 35. Conditions
    // differing only in not then hash apart, except when pHashCode returns 0.
    if (isNot()) return 7 * pHashCode();
    return pHashCode();
  }

  abstract protected int pHashCode();

  /**
   * {@inheritDoc}
   */
  public boolean isNot()
  {
    return not;
  }

  /**
   * {@inheritDoc}
   */
  public void setNot(final boolean pNot)
  {
    not = pNot;
  }

  /**
   * {@inheritDoc}
   */
  public ICondition combine(final ILogicalOperator pOp, final ICondition pCondition)
  {
    if (pCondition instanceof MConditionSet)
    {
      // When the other side is a set, the set performs the combination and receives this condition
      // as the operand.
      return pCondition.combine(pOp, this);
    }

    return combineToNewSet(pOp, pCondition);
  }

  /** Combine two conditions to a new condition set
   * @param pOp   logical operator to use
   * @param pCondition    condition to combine
   * @return the new condition set
   */
  protected ICondition combineToNewSet(final ILogicalOperator pOp, final ICondition pCondition)
  {
    // The new set keeps this condition first and pCondition second.
    final List<ICondition> lList = new ArrayList<ICondition>();

    lList.add(this);
    lList.add(pCondition);

    return new MConditionSet(pOp, lList);
  }

  // ================================================================================================

  private static final String __MODULE_NAME = "BRE";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS;

  // Verifies the licence signature, version, module and expiry date
  static
  {
    __LICENCE_ENDS = 0L;
    try
    {
      final Cipher lCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      lCipher.init(Cipher.DECRYPT_MODE,
          KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
          .toCharArray()))));
      // The licence is valid only if LC2, decrypted with the embedded public key, equals the
      // SHA-256 digest of LC1's UTF-8 bytes.
      if (!Arrays.equals(lCipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Index 1 is the version, 2 the module list, 4 the expiry millis. Fewer than five fields
      // ends as an invalid licence.
      final String[] lParts = LicenceHelper.LC1.split("\\|");
      if (!lParts[4].trim().isEmpty())
      {
        __LICENCE_ENDS = Long.parseLong(lParts[4]);
      }
      if (!__LICENCE_VERSION.equals(lParts[1]))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lParts[1]));
      }
      // Passes whenever the module field contains BRE, since both semicolons are optional.
      if (!lParts[2].matches(".*\\;?BRE\\;?.*"))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(lParts);
    } catch (final LicenceException e)
    {
      // Licence errors keep their own message; any other failure becomes "invalid", and class
      // initialization fails.
      throw e;
    } catch (final Exception e)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence()
  {
    // A zero end time, the value when the expiry field is blank, never expires.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
