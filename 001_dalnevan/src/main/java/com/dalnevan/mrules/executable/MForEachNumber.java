package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The implementation for the {@link IExecutable} executing a block of
 * {@link IExecutable} for each number.
 * 
 */
@SuppressWarnings("PMD.ExcessiveImports")
@PersistantProperties(
	properties = { @PersistantProperty(property = "executables", alias = "executable"),
	        @PersistantProperty(property = "stopAtFirstValidatedCondition", defaultValue = "true"),
	        @PersistantProperty(property = "resetCache", defaultValue = "false"),
	        @PersistantProperty(property = "indexVar"), @PersistantProperty(property = "start"),
	        @PersistantProperty(property = "end"), @PersistantProperty(property = "iterations"),
	        @PersistantProperty(property = "increment") })
public class MForEachNumber extends AbstractVariableCreator {

	/** {@link #getImplementationId()} */
	public static final String FOREACHNUMBER_ID = "FOREACHNUMBER";

	/** Generated serialVersionUID. */
	private static final long serialVersionUID = 7516063698494059509L;

	/** The 'start' for iterating on all numbers. */
	private IReadAccessor start;

	/** The 'end' for iterating on all numbers. If 'null', no limit is put. */
	private IReadAccessor end;

	/** The maximum number of times we want to iterate. */
	private IReadAccessor iterations;

	/** The 'increment' for iterating on all numbers, from 'start' of 0. */
	private IReadAccessor increment;

	/**
	 * The name of the variable receiving the current iteration index (starting
	 * at 1).
	 */
	private String indexVar;

	/**
	 * Just the same than {@link #indexVar} with a '$' prepended ; cache since
	 * we use it a lot.
	 */
	private String indexVarName;

	/** The list of {@link IExecutable} to be executed. */
	private List<? extends IExecutable> executables;

	/**
	 * If set to <code>true</code> (default value), execution of the block
	 * stops at the first validated condition.
	 */
	private boolean stopAtFirstValidatedCondition = true;

	/**
	 * If set to <code>true</code> (default value is <code>false</code>), we
	 * reset the cache (for non-operators - accessor, function and method params
	 * at least) at the end of each iteration. WARNING! This can cause massive
	 * performance degradation, but is needed in some cases.
	 */
	private boolean resetCache = false;

	/**
	 * Cache the variable class, to be faster at runtime.
	 */
	private transient Class<?> cType;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void compileExecutable(final ICompilationContext ctxt) throws MRuleValidationException {
		// Check that there is something
		if (executables == null || executables.isEmpty()) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER,
			        "executables"), this);
		}

		// Check that there is either an end or an iteration
		if (end == null && iterations == null) {
			// Without either bound the loop could only be left through a directive.
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER,
			        "[end|iterations]"), this);
		}

		// Compile var name here
		super.compileExecutable(ctxt);

		try {
			// The type name is resolved with the rule imports. It must be reachable by conversion
			// from BigDecimal, since every loop value starts as one.
			cType = StringUtils.isEmpty(getType()) ? null : MBeanUtils.forName(getType(), true,
			        ctxt.getImports());
			final Class<?> numberClass = BigDecimal.class;
			if (cType != null && !ConvertUtils.isConvertible(numberClass, cType)) {
				throw new MRuleValidationException(new MessageInfo(
				        Messages.MRU_IMPOSSIBLE_CAST, numberClass, cType), this);
			}
			ctxt.getVariables().putType(getVarName(), cType == null ? numberClass : cType);
			if (getIndexVarName() != null && getIndexVarName().length() != 0) {
				// Declared with a null value at compile time so the nested executables can resolve
				// the index variable as an Integer.
				ctxt.getVariables().put(getIndexVarName(), null, Integer.class);
			}
		} catch (UtilsException e) {
			throw new MRuleValidationException(new MessageInfo(
			        MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, getName()), this,
			        e);
		}

		// Compile the reads
		if (start != null) {
			start.compileRead(ctxt, BigDecimal.class);
		}
		if (end != null) {
			end.compileRead(ctxt, BigDecimal.class);
		}
		if (iterations != null) {
			iterations.compileRead(ctxt, Integer.class);
		}
		if (increment != null) {
			increment.compileRead(ctxt, BigDecimal.class);
		}
		// Compiled last, after the loop and index variables are declared above, so the block sees
		// their types.
		AbstractExecutable.compileExecutables(ctxt, executables);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	protected IExecutionResult internalExecute(final IExecutionContext ctxt)
	        throws MExecutionException {
		try {
			MAddonsUtils.debugEntering(ctxt, this);
			ExecutionResultState state = ExecutionResultState.NA;

			// The casts match the read types compiled in compileExecutable: BigDecimal for start,
			// end and increment, Integer for iterations. An accessor yielding null gets the same
			// default as an absent one.
			BigDecimal startValue = (start == null ? BigDecimal.ZERO : (BigDecimal) start
			        .get(ctxt));
			final BigDecimal endValue = (end == null ? null : (BigDecimal) end.get(ctxt));
			final Integer iterationsValue = (iterations == null ? null
			        : (Integer) iterations.get(ctxt));
			BigDecimal incrementValue = (increment == null ? BigDecimal.ONE : (BigDecimal) increment
			        .get(ctxt));

			// Set default values
			if (startValue == null) {
				startValue = BigDecimal.ZERO;
			}
			if (incrementValue == null) {
				incrementValue = BigDecimal.ONE;
			}

			// The current value of the number and of the iteration index
			BigDecimal curValue = startValue;
			int curIndex = 1;
			final Class<?> ctmpType = cType;

			// Check that we won't have infinite loop
			checkWillEnd(startValue, endValue, iterationsValue, incrementValue);

			// Reset the cache if needed
			if (resetCache) {
				// Combined with the reset after each pass, the cache is also clear before the
				// first pass, not only between passes.
				ctxt.resetCachedData();
			}

			// Log some info
			if (ctxt.isDebugEnabled()) {
				if (iterationsValue != null && endValue != null) {
					ctxt.debug(new StringBuilder("Iterating on each number from ").append(
					        startValue).append(" to ").append(endValue).append(" or max ")
					        .append(iterationsValue).append(" iterations, to var ").append(getVar())
					        .append(".").toString());
				} else if (endValue != null) {
					ctxt.debug(new StringBuilder("Iterating on each number from ").append(
					        startValue).append(" to ").append(endValue).append(", to var ").append(
					        getVar()).append(".").toString());
				} else if (iterationsValue != null) {
					ctxt.debug(new StringBuilder("Iterating on each number from ").append(
					        startValue).append(" with ").append(iterationsValue).append(
					        " iterations, to var ").append(getVar()).append(".").toString());
				} else {
					ctxt.debug(new StringBuilder("Iteration on number to var ").append(getVar())
					        .append(" is impossible as no limit is defined.").toString());
				}
			}

			// The end bound is inclusive, and the increment's sign sets the comparison direction.
			// Start 1, end 2, increment 0.5 runs with values 1, 1.5, 2 and indexes 1, 2, 3. Start
			// 5, end 1, increment -2 runs 5, 3, 1. If start is already past end in that direction,
			// the block never runs.
			while (shouldContinue(startValue, endValue, iterationsValue, incrementValue, curValue,
			        curIndex)) {

				// Get the value for the current iteration
				Object valueToSet = curValue;
				if (ctxt.isDebugEnabled()) {
					ctxt.debug(new StringBuilder("Current iteration value: ").append(curValue)
					        .toString());
				}

				// Cast if needed (ie, if this is not the default "BigDecimal")
				if (ctmpType != null) {
					valueToSet = ConvertUtils.getDefaultInstance().cast(ctmpType, valueToSet);
				}
				ctxt.getVariables().put(getVarName(), valueToSet, valueToSet.getClass());

				// Push the var on the stack and execute the instructions
				if (getIndexVarName() != null && getIndexVarName().length() != 0) {
					ctxt.getVariables().put(getIndexVarName(), Integer.valueOf(curIndex),
					        Integer.class);
				}

				final IExecutionResult result = execute(ctxt, executables,
				        stopAtFirstValidatedCondition);
				state = state.combineActionState(result.getActionValidated());

				if (result.isContainingDirective()) {
					if (result.getDirective().isApplyingTo(this)) {
						// Nothing to do here: falling through moves to the next value, as after a
						// normal pass.
						if ("CONTINUE".equalsIgnoreCase(result.getDirective().getType())) {
							// Stop execution, continue process
						} else if ("RESTART".equalsIgnoreCase(result.getDirective().getType())) {
							// Reset iteration
							// Do not iterate on the while
							final IExecutionResult rerun = execute(ctxt);
							state = state.combineActionState(rerun.getActionValidated());
							if (rerun.isContainingDirective()) {
								return ExecutionResultWrapper.combine(state.COND_NA, rerun);
							}
							break;
						} else {
							throw new MExecutionException(new MessageInfo(
							        MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN, result.getDirective()
							                .getType(),
							        getImplementationId() + " (" + getName() + ')', result
							                .getDirective().getDebugInfo()), this);
						}
					} else {
						// A directive aimed at an enclosing executable ends this loop at once. The
						// directive is handed upward with the state gathered so far.
						return ExecutionResultWrapper.combine(state.COND_NA, result);
					}
				}
				// Instructions done

				// Loop to the next value
				curValue = curValue.add(incrementValue);
				curIndex++;

				if (resetCache) {
					ctxt.resetCachedData();
				}
			}

			MAddonsUtils.debugExiting(ctxt, this, state);
			return state.COND_NA;

		} catch (UtilsException e) {
			throw new MExecutionException(e, this);
		} catch (MAccessorException e) {
			throw new MExecutionException(e, this);
		}
	}

	/**
	 * Check to see if we will iterate again.
	 * 
	 * @param startValue
	 *            the start value
	 * @param endValue
	 *            the end value
	 * @param iterationsValue
	 *            the number of iterations
	 * @param incrementValue
	 *            the value to increment the iteration to
	 * @param curValue
	 *            the current value
	 * @param curIndex
	 *            the current index in the loop
	 * @return <code>true</code> if we can iterate again
	 */
	private boolean shouldContinue(final BigDecimal startValue, final BigDecimal endValue,
	        final Integer iterationsValue, final BigDecimal incrementValue,
	        final BigDecimal curValue, final int curIndex) {
		boolean continues = true;
		if (endValue != null) {
			if (incrementValue.compareTo(BigDecimal.ZERO) > 0) {
				if (curValue.compareTo(endValue) > 0) {
					continues = false;
				}
			} else {
				if (curValue.compareTo(endValue) < 0) {
					continues = false;
				}
			}
		}
		// With iterations N, indexes 1..N run, so N passes; 0 or a negative value gives none. When
		// both end and iterations are set, whichever limit is reached first stops the loop.
		if (iterationsValue != null && curIndex > iterationsValue.intValue()) {
			continues = false;
		}
		return continues;
	}

	/**
	 * Check that the increment is not zero. Throws a
	 * {@link MExecutionException} if it is.
	 * 
	 * @param startValue
	 *            the start of the iteration ; for debug purpose
	 * @param endValue
	 *            the end of the iteration ; for debug purpose
	 * @param iterationsValue
	 *            the number of iterations ; for debug purpose
	 * @param incrementValue
	 *            the increment to the value
	 * @throws MExecutionException
	 *             if we have infinite loop
	 */
	private void checkWillEnd(final BigDecimal startValue, final BigDecimal endValue,
	        final Integer iterationsValue, final BigDecimal incrementValue)
	        throws MExecutionException {
		boolean infinite = false;
		// Zero is rejected even when iterations would bound the loop. A non-zero increment that
		// points away from end is not an error: shouldContinue stops before the first pass.
		if (incrementValue.compareTo(BigDecimal.ZERO) == 0) {
			infinite = true;
		}
		if (infinite) {
			throw new MExecutionException(new MessageInfo(
			        MRulesMessages.MRE_INFINITE_FOREACHNUMBER, new Object[] { startValue, endValue,
			                iterationsValue, incrementValue }), this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getImplementationId() {
		return FOREACHNUMBER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toString(final OuterWithLevel outer) throws IOException {
		outer.write("for (");
		if (start != null) {
			outer.incLevel().write("start --> ").write(start).writeln(',').decLevel();
		}
		if (end != null) {
			outer.incLevel().write("end --> ").write(end).writeln(',').decLevel();
		}
		if (iterations != null) {
			outer.incLevel().write("iterations --> ").write(iterations).writeln(',').decLevel();
		}
		if (increment != null) {
			outer.incLevel().write("increment --> ").write(increment).writeln(',').decLevel();
		}
		outer.writeln(") {").incLevel();
		outer.writeln(executables);
		outer.decLevel().writeln('}');
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MForEachNumber clone() {
		// The addon fields are then replaced with clones made by MAddonsUtils, so the copy does
		// not keep the same field values as the source.
		final MForEachNumber copy = (MForEachNumber) super.clone();
		copy.executables = MAddonsUtils.cloneAddons(executables);
		copy.start = MAddonsUtils.cloneAddon(start);
		copy.end = MAddonsUtils.cloneAddon(end);
		copy.iterations = MAddonsUtils.cloneAddon(iterations);
		copy.increment = MAddonsUtils.cloneAddon(increment);
		return copy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final MForEachNumber other = (MForEachNumber) o;
		if (!super.equals(other)) {
			return false;
		}
		// Compares the flag, the four accessors and the executables on top of the superclass
		// fields.
		return (MBeanUtils.eq(stopAtFirstValidatedCondition, other.stopAtFirstValidatedCondition)
		        && MBeanUtils.eq(start, other.start) && MBeanUtils.eq(end, other.end)
		        && MBeanUtils.eq(iterations, other.iterations)
		        && MBeanUtils.eq(increment, other.increment) && MBeanUtils.eq(executables,
		        other.executables));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("PMD.AvoidReassigningLoopVariables")
	public int hashCode() {
		// The flag picks a factor of 7 or 1, which multiplies the sum of the superclass and member
		// hash codes.
		int hash = stopAtFirstValidatedCondition ? 7 : 1;
		hash *= super.hashCode() + MBeanUtils.computeHashCode(executables)
		        + MBeanUtils.computeHashCode(start) + MBeanUtils.computeHashCode(end)
		        + MBeanUtils.computeHashCode(iterations) + MBeanUtils.computeHashCode(increment);
		return hash;
	}

	/**
	 * @return the executables
	 */
	public List<? extends IExecutable> getExecutables() {
		return executables;
	}

	/**
	 * @param executables
	 *            the executables to set
	 */
	public void setExecutables(final List<? extends IExecutable> executables) {
		this.executables = executables;
	}

	/**
	 * @return the stopAtFirstValidatedCondition
	 */
	public boolean isStopAtFirstValidatedCondition() {
		return stopAtFirstValidatedCondition;
	}

	/**
	 * @param stopAtFirstValidatedCondition
	 *            the stopAtFirstValidatedCondition to set
	 */
	public void setStopAtFirstValidatedCondition(final boolean stopAtFirstValidatedCondition) {
		this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
	}

	/**
	 * @return the resetCache
	 */
	public boolean isResetCache() {
		return resetCache;
	}

	/**
	 * @param resetCache
	 *            the resetCache to set
	 */
	public void setResetCache(final boolean resetCache) {
		this.resetCache = resetCache;
	}

	/**
	 * @return the indexVarName
	 */
	public String getIndexVarName() {
		return indexVarName;
	}

	/**
	 * @return the var
	 */
	public String getIndexVar() {
		return indexVar;
	}

	/**
	 * @param indexVar
	 *            the var to set
	 */
	public final void setIndexVar(final String indexVar) {
		this.indexVar = indexVar;
		// Kept in step with indexVar. For example "i" gives "$i", and null stays null.
		indexVarName = indexVar == null ? null : new StringBuilder("$").append(
		        indexVar).toString();
	}

	/**
	 * @return the start
	 */
	public IReadAccessor getStart() {
		return start;
	}

	/**
	 * @param start
	 *            the start to set
	 */
	public void setStart(final IReadAccessor start) {
		this.start = start;
	}

	/**
	 * @return the end
	 */
	public IReadAccessor getEnd() {
		return end;
	}

	/**
	 * @param end
	 *            the end to set
	 */
	public void setEnd(final IReadAccessor end) {
		this.end = end;
	}

	/**
	 * @return the iterations
	 */
	public IReadAccessor getIterations() {
		return iterations;
	}

	/**
	 * @param iterations
	 *            the iterations to set
	 */
	public void setIterations(final IReadAccessor iterations) {
		this.iterations = iterations;
	}

	/**
	 * @return the increment
	 */
	public IReadAccessor getIncrement() {
		return increment;
	}

	/**
	 * @param increment
	 *            the increment to set
	 */
	public void setIncrement(final IReadAccessor increment) {
		this.increment = increment;
	}
	
	// Only used in the module error message; the pattern at the module check spells the name out
	// itself.
	private static final String __MODULE_NAME = "BRE";
	/** The licence version, in order to have different licence file features. */
	private static final String __LICENCE_VERSION = "2";
	/** If not <code>0</code>, is the end of the licence. */
	private static long __LICENCE_ENDS = 0;
	
	static {
		try {
			// This static block runs once when the class is initialized. Any failure ends in a
			// LicenceException thrown from the initializer, so the class cannot be used at all.
			// That exception is unchecked, since an initializer cannot throw a checked one.
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(
			        Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// Check the binding between LC1 and LC2 (notably that LC1 has not changed)
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
			        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// If license is valid, we supposed LC1 is also valid
			final String[] licInfos = LicenceHelper.LC1.split("\\|");
			// A blank fifth field means no end date, and __LICENCE_ENDS stays 0. Otherwise the
			// field is read as epoch milliseconds, to match currentTimeMillis in checkLicence.
			if (!licInfos[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licInfos[4]);
			}
			if (!__LICENCE_VERSION.equals(licInfos[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licInfos[1]));
			}
			// Both semicolons are optional, so this passes whenever the module field contains BRE
			// anywhere.
			if (!licInfos[2].matches(".*\\;?BRE\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// Expiry is only checked here, at class initialization. A process started before the
			// end date keeps running past it.
			checkLicence();
			LicenceHelper.printLicence(licInfos);
		} catch (LicenceException ex) {
			// Rethrown as is so the specific version, module or expiry message is kept, instead of
			// the generic wrap below.
			throw ex;
		} catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}

	private static void checkLicence() {
		// If we are after end date, we are invalid
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
