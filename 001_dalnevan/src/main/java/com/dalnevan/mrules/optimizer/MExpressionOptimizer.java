/*
 * Simplifies a compiled tree of rules and conditions in repeated passes, using the post-order walk
 * of the recursive optimizer it extends. pOptimize clears a modification flag stored in the
 * compilation context, walks the tree once, and repeats while the flag was raised and fewer than
 * maxPass passes have run. doAfterChildren sends each non-root node to a helper chosen by its
 * type, and each helper returns a simplified addon or null. Every helper that changes something
 * sets the shared flag, which is what triggers another pass. A static initializer checks a signed
 * licence when the class loads and throws LicenceException if the check fails.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.condition.ConditionEquivalence;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MConditionNot;
import com.dalnevan.mrules.condition.MConditionSet;
import com.dalnevan.mrules.condition.MEvaluationCondition;
import com.dalnevan.mrules.condition.MHardCodedCondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.MRule;
import com.dalnevan.mrules.operator.evaluation.IEvaluationOperator;
import com.dalnevan.mrules.operator.logical.AND;
import com.dalnevan.mrules.operator.logical.OR;
import com.dalnevan.mrules.operator.logical.XOR;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ListIterator;

import javax.crypto.Cipher;

/**
 * <p>
 * Defines a default {@link IMOptimizer}.
 * </p>
 * 
 */
public class MExpressionOptimizer extends AbstractRecursiveOptimizer
{

    /**
     * Property to indicate to the Optimizer that some modifications was done on one run. It will be used to know what
     * must be done to complete this optimization : a new pass or go out.
     */
    private static final String MODIFICATION_KEY = "com.dalnevan.mrules.optimizer.MExpressionOptimizer.changes";

    /** Default maximum number of simplification pass */
    private int                 maxPass          = 3;

	/**
	 * The module field of the licence (licence[2]) must match a regex built from this name;
	 * because both semicolons in it are optional, any field containing this text matches.
	 */
	private static final String __MODULE_NAME = "BRE";
	/**
	 * Must equal licence[1] exactly, or class loading fails with a version message.
	 */
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry in epoch milliseconds parsed from licence[4]; it stays 0 when that field is blank,
	 * and checkLicence treats 0 as no end date.
	 */
	private static long __LICENCE_ENDS = 0;
	static {
		try {
			// The check below decrypts LC2 with the embedded RSA public key and requires the
			// result to equal the SHA-256 digest of LC1's UTF-8 bytes, so LC1 is accepted only
			// with a matching signature.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// LC1 is split on '|' and fields 1, 2 and 4 are read; with fewer than five fields the
			// array access throws, and that is wrapped below as an invalid licence.
			String[] licence = LicenceHelper.LC1.split("\\|");
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			} else {
				// A non-numeric value makes parseLong throw, which also ends as an invalid-licence
				// error; the expiry is set before checkLicence runs so that call sees it.
				if ( ! licence[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licence[4]);
				if (!__LICENCE_VERSION.equals(licence[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
				} else {
					if (!licence[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
						throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
					} else {
						checkLicence();
						LicenceHelper.printLicence(licence);
					}
				}
			}
		} catch (LicenceException e) {
			// Rethrown unchanged so the specific version, module or expiry message is kept instead
			// of the generic one below; LicenceException must be unchecked because a static
			// initializer cannot throw checked exceptions.
			throw e;
		} catch (Exception e) {
			// Any other failure (missing algorithm, bad key, failed decryption, parse error)
			// becomes an invalid-licence error, and the class then cannot be initialised.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#pOptimize(com.dalnevan.mrules.context.compile.ICompilationContext,
     *      com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    protected void pOptimize(final ICompilationContext ctxt, final IAddon rootAddon)
        throws MRuleValidationException
    {
        // Counts passes. With the default maxPass of 3, at most passes 1, 2 and 3 run, and it
        // stops after pass 1 if that pass changed nothing.
        int currentPass = 0;
        do
        {
            currentPass++;
            // Reset before each pass; only helpers that change the tree set it back to TRUE.
            ctxt.setProperty(MODIFICATION_KEY, Boolean.FALSE);

            if (ctxt.getLog().isDebugEnabled())
            {
                ctxt.getLog().debug("Optimization of logical expressions - starting pass number "
                    + currentPass);
            }

            // The root is walked with a null parent, and doAfterChildren returns null for it, so
            // the root object itself is never replaced.
            pOptimizeRecursively(ctxt, null, null, rootAddon);

            if (ctxt.getLog().isDebugEnabled())
            {
                ctxt.getLog().debug(
                    "Optimization of logical expressions - ending pass number "
                        + currentPass
                        + " - has changes: "
                        + ctxt.getProperty(MODIFICATION_KEY));
            }
        }
        // Because this is a do-while, one pass always runs even when maxPass is 0 or negative; the
        // cast relies on the flag having been set to a Boolean at the start of the pass.
        while (currentPass < getMaxPass()
            && ((Boolean) ctxt.getProperty(MODIFICATION_KEY)).booleanValue());

        // no more need of the property
        ctxt.removeProperty(MODIFICATION_KEY);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doBeforeChildren(com.dalnevan.mrules.context.compile.ICompilationContext,
     *      com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo,
     *      com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    protected IAddon doBeforeChildren(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final IAddon child)
        throws MRuleValidationException
    {
        // nothing to do here
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doAfterChildren(com.dalnevan.mrules.context.compile.ICompilationContext,
     *      com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo,
     *      com.dalnevan.mrules.addon.IAddon)
     */
    @Override
    protected IAddon doAfterChildren(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final IAddon child)
        throws MRuleValidationException
    {
        try
        {
            // The root is never replaced, so the rule and condition cases below apply only to
            // nodes that have a parent.
            if (parent == null)
            {
                // the root node is never optimized
                return null;
            }
            else if (child instanceof MRule)
            {
                return optimizeRule(ctxt, parent, pptInfo, (MRule) child);
            }
            else if (child instanceof MConditionSet)
            {
                return optimizeConditionSet(ctxt, parent, pptInfo, (MConditionSet) child);
            }
            else if (child instanceof MConditionNot)
            {
                return optimizeConditionNot(ctxt, parent, pptInfo, (MConditionNot) child);
            }
            else if (child instanceof MEvaluationCondition)
            {
                return optimizeEvaluationCondition(ctxt, parent, pptInfo, (MEvaluationCondition) child);
            }
        }
        catch (final MConditionEvaluationException e)
        {
            // Evaluating constant conditions in optimizeConditionSet can throw this checked
            // exception; it is wrapped so the method only declares MRuleValidationException.
            throw new MRuleValidationException(e);
        }

        // Node types not listed above are left unchanged.
        return null;
    }

    /**
     * 
     * @param pptInfo
     * @param cond
     * @return a simplified addon or null if nothing to do
     */
    private IAddon optimizeEvaluationCondition(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final MEvaluationCondition cond)
        throws MRuleValidationException
    {
        // Applies only when the source is constant and the reference exists and is not constant,
        // so that after the swap the constant ends up as the reference.
        if (cond.getSource().isConstantValue() && cond.getReference() != null && !cond.getReference().isConstantValue())
        {
            // The first choice is the operator's inverted form, which lets operator and operands
            // be swapped without changing the condition's negation.
            final IEvaluationOperator oper = cond.getOperator().getInverted();

            if (oper != null)
            {
                invertCondition(ctxt, cond, oper, false);
            }
            else
            {
                // When there is no inverted form, the inverse of the negated operator is used and
                // invertCondition flips the condition's not flag to make up for the negation; if
                // either step yields null the condition is left as it is.
                final IEvaluationOperator negOper = cond.getOperator().getNegated();
                if (negOper != null)
                {
                    final IEvaluationOperator negInvOper = negOper.getInverted();
                    
                    if (negInvOper != null)
                    {
                        invertCondition(ctxt, cond, negInvOper, true);
                    }
                }
            }
        }
        
        // Always null, because any change is made in place on cond.
        return null;
    }

    private void invertCondition(final ICompilationContext ctxt, final MEvaluationCondition cond,
        final IEvaluationOperator oper, final boolean negation) throws MRuleValidationException
    {
        if (ctxt.getLog().isDebugEnabled())
        {
            ctxt.getLog().debug(
                "Operator " + cond.getOperator().getImplementationId()
                    + " will be inverted with " + (negation ? "! ": "") + oper.getImplementationId()
                    + " so that the reference will be the constant value.");
        }

        if (negation)
        {
            // Toggling instead of setting true means a condition that was already negated ends up
            // not negated.
            cond.setNot(!cond.isNot());
        }
        cond.setOperator(oper);
        final IReadAccessor accessor = cond.getReference();
        // Source and reference are swapped through a temporary, so each is read before either one
        // is overwritten.
        cond.setReference(cond.getSource());
        cond.setSource(accessor);
        // Recompiled because its operator and operands have changed since it was last compiled.
        cond.compile(ctxt);

        ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);
    }

    /**
     * 
     * @param pptInfo
     * @param child
     * @return a simplified addon or null if nothing to do
     */
    private IAddon optimizeRule(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final MRule child)
    {
        // A rule with no condition is the default rule, whose else branches the log calls useless;
        // they are cleared in place and the rule itself is kept.
        if (child.getCondition() == null && child.getElses() != null)
        {
            if (ctxt.getLog().isDebugEnabled())
            {
                ctxt.getLog().debug("Unusefull Elses for default rule have been removed.");
            }
            ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);
            child.setElses(null);
        }
        
        return null;
    }

    /**
     * 
     * @param pptInfo
     * @param child
     * @return a simplified addon or null if nothing to do
     * @throws MRuleValidationException
     */
    private IAddon optimizeConditionNot(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final MConditionNot child)
        throws MRuleValidationException
    {
        // If the NOT wrapper carries its own not flag, the two negations cancel, so the wrapper is
        // dropped in favour of its inner condition.
        if (child.isNot())
        {
            if (ctxt.getLog().isDebugEnabled())
            {
                ctxt.getLog().debug(
                    "Negated MNotCondition [" + child + "] will be simplified.");
            }
            ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);

            // The inner condition is simplified first with the wrapper's parent and property info,
            // because whatever comes back takes the wrapper's place.
            IAddon optReturn = doAfterChildren(ctxt, parent, pptInfo, child
                .getCondition());
            if (optReturn == null)
            {
                // nothing was done by enclosing addon
                optReturn = child.getCondition();
            }
            return optReturn;
        }
        else
        {
            // For a wrapper that is not itself negated, the inner condition is still simplified
            // first so that double negations can be seen.
            IAddon optReturn = doAfterChildren(ctxt, parent, pptInfo, child
                .getCondition());
            if (optReturn == null)
            {
                // nothing was done by enclosing addon
                optReturn = child.getCondition();
            }

            // NOT(NOT(A)) becomes A: the inner wrapper's condition is returned in place of the
            // outer wrapper.
            if (optReturn instanceof MConditionNot)
            {
                // double MNotCondition

                if (ctxt.getLog().isDebugEnabled())
                {
                    ctxt.getLog().debug(
                        "Doubled MNotCondition [" + child + "] will be simplified.");
                }
                ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);

                return ((MConditionNot) optReturn).getCondition();
            }
            else if (optReturn instanceof ICondition && ((ICondition) optReturn).isNot())
            {
                // double negation

                if (ctxt.getLog().isDebugEnabled())
                {
                    ctxt.getLog().debug("Double Negation [" + child + "] will be simplified.");
                }
                ((ICondition) optReturn).setNot(false);
                // NOT(A) where A already has its not flag set becomes A with the flag cleared,
                // returned in place of the wrapper.
                ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);

                return optReturn;
            }
        }

        // Reached only for a non-negated wrapper whose simplified inner condition is neither a NOT
        // nor negated; the wrapper is kept.
        return null;
    }

    /**
     * 
     * @param pptInfo
     * @param child
     * @return a simplified addon or null if nothing to do
     * @throws MConditionEvaluationException
     */
    private IAddon optimizeConditionSet(final ICompilationContext ctxt, final IAddon parent,
        final PersistantPropertyInfo pptInfo, final MConditionSet child)
        throws MConditionEvaluationException, MRuleValidationException
    {
        // Only AND, OR and XOR sets are simplified; sets with other operators are left as they
        // are.
        if (child.getOperator() instanceof AND || child.getOperator() instanceof OR
            || child.getOperator() instanceof XOR)
        {
            // Conditions already kept in this scan, each compared with every later condition for
            // duplicates or negations; lookups depend on ICondition's equals and hashCode.
            final HashSet<ICondition> registeredConditions = new HashSet<ICondition>();
            final ListIterator<ICondition> itCond = child.getConditions().listIterator();
            // The loop stops once one condition is left, so removals never empty the set; the
            // check after the loop then replaces a one-condition set with its condition.
            conditions:
            while (itCond.hasNext() && child.getConditions().size() > 1)
            {
                final ICondition currentCondition = itCond.next();
                if (currentCondition.isConstantValue())
                {
                    // A constant condition is evaluated now, using an execution context converted
                    // from the compilation context.
                    if (currentCondition.evaluate(ctxt.convertToExecutionContext()))
                    {
                        if (child.getOperator() instanceof AND)
                        {
                            // A and B and true -> A and B
                            remove(ctxt, child, itCond, currentCondition);
                            // Removal goes through the iterator, so the loop goes on with the next
                            // element.
                            continue;
                        }
                        else if (child.getOperator() instanceof OR)
                        {
                            // A or B or true -> true
                            return toConstant(ctxt, child, true);
                        }
                        else if (child.getOperator() instanceof XOR || child.getConditions().size() == 2) {
                            // A xor B xor true -> not(A xor B)
                            remove(ctxt, child, itCond, currentCondition);
                            
                            // not(A xor B ...) -> not(A) xor B ... 
                            final ICondition firstCondition = child.getConditions().get(0);
                            // Example: A xor B xor true, once true is removed, becomes NOT(A) xor
                            // B, which keeps the same value. List.set is not a structural change,
                            // so the iterator stays usable.
                            child.getConditions().set(0, new MConditionNot(firstCondition));
                            // Keeps the registered set in step with the list when the condition
                            // just wrapped had already been registered.
                            if (registeredConditions.remove(firstCondition))
                            {
                                registeredConditions.add(child.getConditions().get(0));
                            }
                            // The constant was removed, so it must not be registered below.
                            continue;
                        }
                    }
                    else
                    {
                        // A false constant decides an AND but is neutral for OR and XOR.
                        if (child.getOperator() instanceof AND)
                        {
                            // A AND B AND false -> false
                            return toConstant(ctxt, child, false);
                        }
                        else if (child.getOperator() instanceof OR)
                        {
                            // A or B or false -> A or B
                            remove(ctxt, child, itCond, currentCondition);
                            // A or B or false becomes A or B.
                            continue;
                        }
                        else if (child.getOperator() instanceof XOR || child.getConditions().size() == 2) {
                            // A xor B xor false -> A xor B
                            remove(ctxt, child, itCond, currentCondition);
                            // A xor B xor false becomes A xor B, because XOR with false does not
                            // change the result.
                            continue;
                        }
                    }
                }
                
                // we can assume that A xor A xor ... is allowed if more than 2 conditions.
                if (!(child.getOperator() instanceof XOR) || child.getConditions().size() == 2)
                {
                    // These checks run for every AND and OR set, but for XOR only when exactly two
                    // conditions remain; longer XOR chains skip them.
                    for (final ICondition registeredCondition : registeredConditions)
                    {
                        // isEquivalent reports whether the two conditions are the same or one is
                        // the negation of the other.
                        final ConditionEquivalence equiv = currentCondition
                            .isEquivalent(registeredCondition);

                        if (equiv.isEquivalent())
                        {
                            // A xor A is always false.
                            if (child.getOperator() instanceof XOR)
                            {
                                // A xor A -> false
                                return toConstant(ctxt, child, false);
                            } else {
                                // A AND B AND A -> A AND B
                                remove(ctxt, child, itCond, currentCondition);
                                // Goes on with the next outer element without registering the
                                // removed duplicate.
                                continue conditions;
                            }
                        }
                        else if (equiv.isNegated())
                        {
                            // A condition together with its negation decides the whole set: false
                            // for AND, true for OR and XOR.
                            if (child.getOperator() instanceof AND)
                            {
                                // A AND B AND !A -> false
                                return toConstant(ctxt, child, false);
                            }
                            else if (child.getOperator() instanceof OR)
                            {
                                // A or B or !A -> true
                                return toConstant(ctxt, child, true);
                            }
                            else if (child.getOperator() instanceof XOR)
                            {
                                // A xor !A -> true
                                return toConstant(ctxt, child, true);
                            }
                        }
                    }
                }

                // Only conditions that survive the checks above are registered.
                registeredConditions.add(currentCondition);
            }

            // Example: A and true, once true is removed, leaves only A, and the set is replaced by
            // A.
            if (child.getConditions() != null && child.getConditions().size() == 1)
            {
                // If there is only one condition within the ConditionSet, the
                // Operator of the Set is useless

                if (ctxt.getLog().isDebugEnabled())
                {
                    ctxt.getLog().debug(
                        "Condition Set [" + child
                            + "] has been has been simplified into a simpler Condition.");
                }
                ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);

                // The remaining condition is simplified at the set's position before it is
                // returned, so a NOT or nested set left alone is handled in the same pass.
                IAddon optReturn = doAfterChildren(ctxt, parent, pptInfo, child
                    .getConditions().get(0));
                if (optReturn == null)
                {
                    optReturn = child.getConditions().get(0);
                }

                return optReturn;
            }
        }
        
        // Null for other operators and for sets that still hold more than one condition.
        return null;
    }

    /**
     * 
     * @param ctxt
     * @param parent
     * @param itCond
     * @param currentCondition
     */
    private static void remove(final ICompilationContext ctxt, final MConditionSet parent, final ListIterator<ICondition> itCond, final ICondition currentCondition) {
        // Removes the current element through the list iterator, so the caller's loop can go on
        // without a concurrent-modification failure.
        if (ctxt.getLog().isDebugEnabled()) {
            ctxt.getLog().debug("Condition [" + currentCondition + "] will be removed from Condition Set [" + parent + "]");
        }
        ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);
        itCond.remove();
    }

    /**
     * 
     * @param ctxt
     * @param condSet
     * @param value
     * @return the compiled constant condition
     * @throws MRuleValidationException
     */
    private static IAddon toConstant(final ICompilationContext ctxt, final MConditionSet condSet, final boolean value) throws MRuleValidationException {
        // Builds a compiled true or false condition to replace the whole set, and sets the
        // modification flag.
        final MHardCodedCondition optReturn = new MHardCodedCondition(value);
        optReturn.compile(ctxt);

        if (ctxt.getLog().isDebugEnabled())
        {
            ctxt.getLog().debug(
                "Condition Set [" + condSet + "] has been transformed into constant [" + optReturn
                    + "]");
        }
        ctxt.setProperty(MODIFICATION_KEY, Boolean.TRUE);

        return optReturn;
    }

    /**
     * 
     * @return the maxPass
     */
    public int getMaxPass()
    {
        // Values of 1 or less give exactly one pass, because pOptimize always runs at least once.
        return maxPass;
    }

    /**
     * 
     * @param maxPass the maxPass to set
     */
    public void setMaxPass(final int maxPass)
    {
        // Read at the end of each pass, so it takes effect the next time pOptimize runs.
        this.maxPass = maxPass;
    }
    
	/**
	 * An expiry of 0 means no end date; otherwise the licence has expired once the wall clock
	 * passes it. It is called only from the static initializer, so the check runs once when the
	 * class loads.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS ) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
