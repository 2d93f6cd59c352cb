package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * An abstraction to manage IExecutable implementation.
 */
public abstract class AbstractExecutable extends AbstractAddon implements IExecutable {

	private static final long serialVersionUID = 7516063698494059509L;

	/**
	 * IExecutable properties map. As we don't know how much properties will be
	 * set to executables, this map is initialized only when it is first
	 * needed.
	 */
	private HashMap<Object, Object> properties;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// LICENCE PROTECTION
	// ///////////////////////////////////////////////////////////////////////////////////////////

	private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$

	/**
	 * This is compared with field 1 of LC1.
	 */
	private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$

	/**
	 * The licence end is in epoch milliseconds, and 0 means no end date.
	 */
	private static long __LICENCE_ENDS;
	static {

		try {
			// It is reset before the checks, so a blank end field leaves the licence without an
			// expiry.
			__LICENCE_ENDS = 0;

			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode( //$NON-NLS-1$
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==" //$NON-NLS-1$
							.toCharArray())))); //$NON-NLS-1$

			// LC2 must decrypt with the embedded public key to the SHA-256 digest of LC1's UTF-8
			// bytes. Otherwise the licence is invalid.
			if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// LC1 is pipe-separated, and fields 1, 2 and 4 are read. Fewer than five fields throws
			// an index exception, which the generic catch reports as an invalid licence.
			final String[] lc1 = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$

			// A non-numeric end field throws NumberFormatException, which is also reported as an
			// invalid licence.
			if (!lc1[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(lc1[4]);
			}

			if (!__LICENCE_VERSION.equals(lc1[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc1[1]));
			}

			// Field 2 only has to contain BRE somewhere, because the optional semicolons add no
			// constraint to the match.
			if (!lc1[2].matches(".*\\;?BRE\\;?.*")) { //$NON-NLS-1$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			checkLicence();

			LicenceHelper.printLicence(lc1);
		}
		catch (LicenceException e) {
			// Licence exceptions are rethrown unchanged to keep their specific message. Anything
			// thrown here fails initialisation of the class.
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	@Override
	public final void compile(final ICompilationContext ctxt) throws MRuleValidationException {

		// If compileExecutable throws, exitCompile is not called.
		MAddonsUtils.enterCompile(ctxt, this, null);

		compileExecutable(ctxt);

		MAddonsUtils.exitCompile(ctxt, this, null);
	}

	protected abstract void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException;

	@Override
	public IExecutionResult execute(final IExecutionContext ctxt) throws MExecutionException {
		try {

			// debugExiting runs only on success. For MExecutionException or RuntimeException,
			// debugExitError is called and the same exception is rethrown. An Error skips both
			// hooks.
			MAddonsUtils.debugEntering(ctxt, this);
			final IExecutionResult res = internalExecute(ctxt);
			MAddonsUtils.debugExiting(ctxt, this);
			return res;
		}
		catch (MExecutionException e) {
			MAddonsUtils.debugExitError(ctxt, this, e);
			throw e;
		}
		catch (RuntimeException e) {
			MAddonsUtils.debugExitError(ctxt, this, e);
			throw e;
		}
	}

	protected abstract IExecutionResult internalExecute(IExecutionContext ctxt) throws MExecutionException;

	/**
	 * Run the executables list passed as argument and return this result as
	 * IExecutionResult.
	 * 
	 * @param ctxt the IExecutionContext of this execution thread.
	 * @param executables the list of IExecutable to run
	 * @param stopAtFirstValidatedCondition a boolean defining this behaviour
	 * @return the IExecutionResult based on the whole list
	 * @throws MExecutionException is case of error during the execution of one
	 *           Rule
	 */
	public IExecutionResult execute(final IExecutionContext ctxt, final List<? extends IExecutable> executables,
			final boolean stopAtFirstValidatedCondition) throws MExecutionException {

		return execute(ctxt, this, executables, stopAtFirstValidatedCondition);
	}

	/**
	 * Run the executables list passed as argument and return this result as
	 * IExecutionResult. <br>
	 * As this method can be run by other class, the executable container must
	 * be passed as argument, it will used in case of {@link ExecutionControlDirective}
	 * comparison.
	 * 
	 * @param ctxt the IExecutionContext of this execution thread.
	 * @param owner the AbstractExecutable container
	 * @param executables the list of IExecutable to run
	 * @param stopAtFirstValidatedCondition a boolean defining this behaviour
	 * @return the IExecutionResult based on the whole list
	 * @throws MExecutionException is case of error during the execution of one
	 *           Rule
	 */
	public static IExecutionResult execute(final IExecutionContext ctxt, final IAddon owner,
			final List<? extends IExecutable> executables, final boolean stopAtFirstValidatedCondition)
			throws MExecutionException {

		// Both states start as NA, so a null or empty list yields NA for both the condition and
		// the action.
		ExecutionResultState cond = ExecutionResultState.NA;
		ExecutionResultState action = ExecutionResultState.NA;
		if (executables != null && !executables.isEmpty()) {
			for (final IExecutable executable : executables) {

				final IExecutionResult res = executable.execute(ctxt);
				cond = cond.combineConditionState(res.getConditionValidated());
				action = action.combineActionState(res.getActionValidated());

				// A DONTSTOP aimed at the owner continues the loop and also skips the
				// stop-at-first check. A STOP aimed at the owner ends the loop and drops the
				// directive, so it goes no further up. Any other directive ends the loop and is
				// passed upward inside the result.
				if (res.isContainingDirective()) {
					final boolean applyTo = res.getDirective().isApplyingTo(owner);
					if (applyTo && "DONTSTOP".equals(res.getDirective().getType())) { //$NON-NLS-1$
						continue;
					}
					else if (applyTo && "STOP".equals(res.getDirective().getType())) { //$NON-NLS-1$
						return ExecutionResultWrapper.combineIgnoringDirective(action.getForCondition(cond), res);
					}
					else {
						return ExecutionResultWrapper.combine(action.getForCondition(cond), res);
					}
				}
				// Executables after the first one whose condition is OK are not run.
				if (stopAtFirstValidatedCondition && res.getConditionValidated() == ExecutionResultState.OK) {
					break;
				}
			}
		}

		return action.getForCondition(cond);
	}

	/**
	 * Compile an executables list
	 * 
	 * @param ctxt the compilation context
	 * @param executables the executables list to compile
	 * @throws MRuleValidationException if there is a configuration error in one
	 *           of the executable or one of its tests, actions or outputs
	 */
	public static void compileExecutables(final ICompilationContext ctxt, final List<? extends IExecutable> executables)
			throws MRuleValidationException {

		if (executables != null && !executables.isEmpty()) {
			for (final IExecutable executable : executables) {
				executable.compile(ctxt);
			}
		}
	}

	/**
	 * Combine result of sub result to the result of it's parent.<br>
	 * e.g. : modifications of the action state.
	 * 
	 * @param result the IExecutionResult of the parent
	 * @param subresult the IExecutionResult of the subresult
	 * @return the combined result as a new instance
	 */
	public static IExecutionResult combineResults(final IExecutionResult result, final IExecutionResult subresult) {
		// The action states are combined, and the combined condition state is attached to the
		// result.
		return result.getActionValidated().combineActionState(subresult.getActionValidated())
				.getForCondition(result.getConditionValidated().combineConditionState(subresult.getConditionValidated()));
	}

	@Override
	public AbstractExecutable clone() {
		return (AbstractExecutable) super.clone();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// PROPERTIES MANAGEMENT
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Object getProperty(final Object key) {
		if (properties == null) {
			return null;
		}
		return properties.get(key);
	}

	@Override
	public void setProperty(final Object key, final Object property) {
		// The map is created lazily. getProperty, hasProperty and removeProperty never allocate
		// it.
		if (properties == null) {
			initProperties();
		}
		properties.put(key, property);
	}

	@Override
	public void removeProperty(final Object key) {
		if (properties != null) {
			properties.remove(key);
		}
	}

	@Override
	public Map<Object, Object> getProperties() {

		// This allocates on demand, so callers always get a live, mutable map.
		if (properties == null) {
			initProperties();
		}
		return properties;
	}

	@Override
	public boolean hasProperty(final Object key) {

		if (properties == null) {
			return false;
		}
		return properties.containsKey(key);
	}

	@Override
	public boolean hasProperties() {

		if (properties == null || properties.size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Initialize the default and synchronized values of the Map properties.<br>
	 */
	private synchronized void initProperties() {

		// The field is rechecked under the lock. Only creation is synchronized; the map itself is
		// a plain HashMap.
		if (properties == null) {
			properties = new HashMap<Object, Object>();
		}
	}

	private static void checkLicence() {
		// The licence expires once the current time passes the end date, and an end of 0 never
		// expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
