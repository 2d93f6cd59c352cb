/*
 * Runs a rule action that walks a collection read from the source accessor. For each element it
 * binds the element, cast to the declared type if there is one, to the loop variable and an
 * optional index variable, then runs the nested executables. compileExecutable resolves cType and
 * registers the variable types before the nested executables are compiled; internalExecute relies
 * on that resolved cType. Directives returned by the nested executables decide whether the loop
 * continues, restarts or hands control outward. A static initializer checks a signed licence
 * string when the class loads.
 */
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
import com.dalnevan.mrules.util.MRulesUtils;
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
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The executables list is persisted under the alias "executable", and the defaults match the field
 * initializers; indexVarName is not persisted because setIndexVar derives it.
 */
@PersistantProperties(properties = {
        @PersistantProperty(property = "executables", alias = "executable"),
        @PersistantProperty(property = "stopAtFirstValidatedCondition", defaultValue = "true"),
        @PersistantProperty(property = "resetCache", defaultValue = "false"),
        @PersistantProperty(property = "indexVar") })
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MForEach extends AbstractVariableCreatorSource {

	// Returned by getImplementationId, and also used to label flow-control error messages.
	public static final String	FOREACH_ID	                = "FOREACH";

	private static final long	serialVersionUID	        = 7516063698494059509L;

	// Run once per element; compileExecutable rejects a null or empty list.
	private List<? extends IExecutable>	        executables;
	private boolean				                stopAtFirstValidatedCondition	= true;
	// When true, the context's cached data is cleared before the first element and again after
	// every iteration.
	private boolean				                resetCache	                    = false;

	// On accepte comme type soit un alias, soit le nom complet de la classe
	private transient Class<?>	                    cType;

	// Name as configured; indexVarName holds the "$"-prefixed form actually stored in the
	// variables, e.g. "i" becomes "$i".
	private String indexVar;
	private String indexVarName;

	public MForEach() {
		super();
	}

	// Leaves the index variable unset, so no index is published unless setIndexVar is called
	// later.
	public MForEach(final String varName, final IReadAccessor source, final List<? extends IExecutable> executables) {
		super(varName, source);
		this.executables = executables;
	}

	@Override
	protected void compileExecutable(final ICompilationContext ctxt) throws MRuleValidationException {
		// Checked before the superclass compiles, so an empty body fails fast with the parameter
		// name "executables".
		if (executables == null || executables.isEmpty()) { throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "executables"), this); }

		super.compileExecutable(ctxt);

		try {
			// An empty type leaves cType null, and elements then keep the runtime class they have
			// in the collection.
			cType = StringUtils.isEmpty(getType()) ? null : MBeanUtils.forName(getType(), true, ctxt.getImports());

			// May be null when the source cannot tell its element type.
			Class<?> genType = getSource().getGenericCollectionType(ctxt);

			// Only rejects when both types are known and not convertible; every other case is left
			// to the runtime cast in internalExecute.
			if (cType != null && genType != null && !ConvertUtils.isConvertible(genType, cType))
				// Erreur de compilation, le type est totalement incompatible avec la collection
				throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, genType, cType), this);

			// A declared type takes precedence over the collection's generic type.
			ctxt.getVariables().putType(getVarName(), cType == null ? genType : cType);
			// The index is declared as an Integer with no value so that nested executables can
			// resolve it at compile time.
			if (getIndexVarName() != null && getIndexVarName().length() != 0)
				ctxt.getVariables().put(getIndexVarName(), null, Integer.class);

		} catch (UtilsException e) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, getName()), this, e);
		} catch (MAccessorException e) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, getName()), this, e);
		}

		// Compiled last so the loop and index variables registered above are visible to the nested
		// executables.
		AbstractExecutable.compileExecutables(ctxt, executables);
	}

	/**
	 * Methode permettant de gerer le boucle de parcours de la collection et d'appeler les {@link #executables} en interne pour chaque element de la collection
	 */
	@Override
	protected IExecutionResult internalExecute(final IExecutionContext ctxt) throws MExecutionException {
		try {
			MAddonsUtils.debugEntering(ctxt, this);

			IExecutionResult result;
			
			// Starts at NA and folds in the validation state of every iteration.
			ExecutionResultState state = ExecutionResultState.NA;
			// A null source skips the loop entirely, and the action returns the NA state.
			Object obj = getSource().get(ctxt);

			if (obj != null) {
				final Iterator ite = MRulesUtils.getIterator(obj);

				// Clearing here means the first element never sees data cached before the loop.
				if (resetCache) {
					ctxt.resetCachedData();
				}
				int i = 0;
				final Class _cType = cType;
				while (ite.hasNext()) {
					obj = ite.next();
					// Null elements are not cast and are bound with a null class.
					if (obj != null && _cType != null) {
						obj = ConvertUtils.getDefaultInstance().cast(_cType, obj);
					}
					ctxt.getVariables().put(getVarName(), obj, obj == null ? null : obj.getClass());
					// Pre-increment makes the index 1-based: the first element gets 1, the third
					// gets 3.
					if (getIndexVarName() != null && getIndexVarName().length() != 0)
						ctxt.getVariables().put(getIndexVarName(), Integer.valueOf(++i), Integer.class);

					result = execute(ctxt, executables, stopAtFirstValidatedCondition);
					state = state.combineActionState(result.getActionValidated());

					if (resetCache) {
						ctxt.resetCachedData();
					}
					//check if we have to break / continue something
					if (result.isContainingDirective()) {
						// A directive aimed at another construct ends this loop at once, and the
						// result is passed outward combined with the state so far.
						if (!result.getDirective().isApplyingTo(this))
							return ExecutionResultWrapper.combine(state.COND_NA, result);
						else if ("CONTINUE".equalsIgnoreCase(result.getDirective().getType())) {
							// Goes to the next element; the cache reset for this iteration has
							// already been done.
							continue;
						}
						else if ("RESTART".equalsIgnoreCase(result.getDirective().getType())) {
							// Calls this action's inherited single-argument execute and folds its
							// state in. A directive still pending afterwards is propagated,
							// otherwise the current loop stops.
							result = execute(ctxt);
							state = state.combineActionState(result.getActionValidated());
							if (result.isContainingDirective())
								return ExecutionResultWrapper.combine(state.COND_NA, result);
							break;
						}
						else {
							//unknown
							throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN, result.getDirective().getType(), getImplementationId() + " (" + getName() + ')', result.getDirective().getDebugInfo()), this);
						}
					}
				}
			}

			// Only reached on normal completion; the early returns above skip this debug call.
			MAddonsUtils.debugExiting(ctxt, this, state);

			return state.COND_NA;

		} catch (UtilsException e) {
			throw new MExecutionException(e, this);
		} catch (MAccessorException e) {
			throw new MExecutionException(e, this);
		}
	}

	@Override
	public String getImplementationId() {
		return FOREACH_ID;
	}

	@Override
	public void toString(final OuterWithLevel outer) throws IOException {
		// Prints "for (var: source) {", the body one level deeper, then a closing brace on its own
		// line.
		outer.write("for (").write(getVar()).write(": ").write(getSource()).writeln(") {");
		outer.incLevel().writeln(executables).decLevel();
		outer.writeln(Character.valueOf('}'));
	}

	@Override
	public MForEach clone() {
		final MForEach clone = (MForEach) super.clone();
		// Each clone gets its own copy of the executables list from cloneAddons, so editing the
		// clone's body leaves the original's list untouched.
		clone.executables = MAddonsUtils.cloneAddons(executables);
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final MForEach other = (MForEach) obj;
		// resetCache and indexVar take no part in equality, so two loops that differ only in those
		// compare equal.
		return super.equals(other) && MBeanUtils.eq(stopAtFirstValidatedCondition, other.stopAtFirstValidatedCondition) && MBeanUtils.eq(executables, other.executables);
	}

	@Override
	public int hashCode() {
		// The flag scales the sum by 7 when true and by 1 when false, consistent with the fields
		// compared in equals.
		return (stopAtFirstValidatedCondition ? 7 : 1) * (super.hashCode() + MBeanUtils.computeHashCode(executables));
	}

	// Getters & Setters

	public List<? extends IExecutable> getExecutables() {
		return executables;
	}

	public void setExecutables(final List<? extends IExecutable> executables) {
		this.executables = executables;
	}

	public boolean isStopAtFirstValidatedCondition() {
		return stopAtFirstValidatedCondition;
	}

	public void setStopAtFirstValidatedCondition(final boolean stopAtFirstValidatedCondition) {
		this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
	}

	public boolean isResetCache() {
		return resetCache;
	}

	public void setResetCache(final boolean resetCache) {
		this.resetCache = resetCache;
	}

	public String getIndexVarName() {
		return indexVarName;
	}

	public String getIndexVar() {
		return indexVar;
	}

	// The only place indexVarName is set, which keeps the two fields in step; null clears both.
	public final void setIndexVar(final String indexVar) {
		this.indexVar = indexVar;
		indexVarName = indexVar == null ? null : "$" + indexVar;
	}

	private static final String	__MODULE_NAME	    = "BRE";
	private static final String	__LICENCE_VERSION	= "2";
	// Stays 0 when the licence gives no expiry, which checkLicence treats as never expiring.
	private static long			__LICENCE_ENDS		= 0L;

	// Licence verification: signature, version, module and expiry date
	static {
		try {
			// Decrypting LC2 with the embedded RSA public key must yield the SHA-256 digest of
			// LC1's UTF-8 bytes, so LC2 acts as a signature over LC1.
			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			// LC1 is pipe-separated; the code reads token 1 as the version, token 2 as the module
			// list and token 4 as the expiry in epoch milliseconds.
			final String[] sToks = LicenceHelper.LC1.split("\\|");
			if (!sToks[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sToks[4]);
			}
			if (!__LICENCE_VERSION.equals(sToks[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sToks[1]));//$NON-NLS-1$
			// Accepts the module name anywhere in the token, optionally surrounded by semicolons.
			if (!sToks[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) //$NON-NLS-1$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));//$NON-NLS-1$
			checkLicence();
			LicenceHelper.printLicence(sToks);
		} catch (final LicenceException t) {
			throw t;
		} catch (final Exception t) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), t);//$NON-NLS-1$
		}
	}

	// Throws only when an expiry was set and the current time is past it.
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
