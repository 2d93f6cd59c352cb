/*
 * A block that runs a list of executables in order, sharing one execution context, and reports
 * only their combined action state. Compilation passes each child a sub-context built with the
 * optional override level. Execution delegates to the inherited list runner, with this block as
 * owner, and then resolves any flow-control directive aimed at the block: RESTART reruns the whole
 * block, and any other unhandled type fails. Loading the class first runs a static licence check
 * that can throw and so block its use.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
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
import java.util.List;

import javax.crypto.Cipher;

/**
 * A block of executables, run one after the other.<br>
 * This block is equivalent to <i>{ action1(); action2(); }</i>.
 */
@PersistantProperties(properties = { //
@PersistantProperty(property = "executables", alias = "executable"), //$NON-NLS-1$ //$NON-NLS-2$
		@PersistantProperty(property = "overrideCompilationLevel"), //$NON-NLS-1$
		@PersistantProperty(property = "stopAtFirstValidatedCondition", defaultValue = "false") })
public class MExecutionBlock extends AbstractExecutable {

	public static final String BLOCK_ID = "BLOCK"; //$NON-NLS-1$

	private static final long serialVersionUID = 7516063698494059509L;

	/** List of {@link IExecutable} to run. */
	private List<? extends IExecutable> executables;

	/** Compilation level used to compile the executables, if set. */
	private CompilationLevel overrideCompilationLevel;

	/** If true, stop executing actions as soon as a condition is true */
	private boolean stopAtFirstValidatedCondition = false;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// LICENCE PROTECTION
	// ///////////////////////////////////////////////////////////////////////////////////////////

	private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$

	private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$

	// Expiry instant in epoch milliseconds; zero means no expiry, and checkLicence skips the time
	// test.
	private static long __LICENCE_ENDS;
	static {

		try {
			__LICENCE_ENDS = 0;

			// The embedded Base64 text is decoded as an X.509 public key and used to decrypt the
			// LC2 signature. That signature must equal the SHA-256 digest of the UTF-8 bytes of
			// LC1, or the licence is rejected.
			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode( //$NON-NLS-1$
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==" //$NON-NLS-1$
							.toCharArray())))); //$NON-NLS-1$

			if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// LC1 is pipe-separated. Field 1 holds the version, field 2 the module list and field
			// 4 an optional expiry, so fewer than five fields ends in an index error, which is
			// rethrown below as an invalid licence.
			final String[] lc1 = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$

			if (!lc1[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(lc1[4]);
			}

			if (!__LICENCE_VERSION.equals(lc1[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc1[1]));
			}

			// The pattern accepts any module list that contains BRE, for example "X;BRE;Y".
			if (!lc1[2].matches(".*\\;?BRE\\;?.*")) { //$NON-NLS-1$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			checkLicence();

			LicenceHelper.printLicence(lc1);
		}
		catch (LicenceException e) {
			throw e;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public MExecutionBlock() {
		// Leaves the list null; the list runner treats null like an empty list and yields an NA
		// result.
		this(null);
	}

	public MExecutionBlock(final List<IExecutable> executables) {
		this.executables = executables;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// MRULES RUNTIME
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException {
		compileExecutables(CompilationContextWrapper.getSubContext(ctxt, overrideCompilationLevel), executables);
	}

	@Override
	protected IExecutionResult internalExecute(final IExecutionContext ctxt) throws MExecutionException {

		ExecutionResultState state;
		// Directives of type STOP or DONTSTOP aimed at this block are resolved inside this loop,
		// so a directive that reaches the code below either targets an outer owner or has another
		// type.
		final IExecutionResult result = execute(ctxt, executables, stopAtFirstValidatedCondition);

		// Manage execution directive
		state = result.getActionValidated();

		if (result.isContainingDirective()) {
			// A directive for an outer owner is passed up unchanged, with this block's action
			// state attached.
			if (!result.getDirective().isApplyingTo(this)) {
				return ExecutionResultWrapper.combine(state.COND_NA, result);
			}
			else if ("RESTART".equalsIgnoreCase(result.getDirective().getType())) { //$NON-NLS-1$
				// RESTART goes through the public execute, so debug hooks fire again and any
				// further RESTART recurses. The action states of both runs are merged.
				final IExecutionResult rerun = execute(ctxt);
				state = state.combineActionState(rerun.getActionValidated());
				if (rerun.isContainingDirective()) {
					return ExecutionResultWrapper.combine(state.COND_NA, rerun);
				}
			}
			else {
				// Any directive type other than RESTART that targets this block is unsupported
				// here.
				throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN,
						result.getDirective().getType(), getImplementationId() + " (" + getName() + ')', result.getDirective()
								.getDebugInfo()), this);
			}
		}

		// Children's conditions are not reported upward, only the merged action state, so a parent
		// never treats a block as a validated condition.
		return state.COND_NA;
	}

	@Override
	public String getImplementationId() {
		return BLOCK_ID;
	}

	@Override
	public MExecutionBlock clone() {

		final MExecutionBlock block = (MExecutionBlock) super.clone();
		// Deep-copies the children so the clone and the original do not share executables.
		block.executables = MAddonsUtils.cloneAddons(executables);
		return block;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// HASH AND OUTPUT
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object object) {

		if (object == this) {
			return true;
		}

		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		MExecutionBlock block = (MExecutionBlock) object;
		// Equality compares only the stop flag and the executables list.
		if (!MBeanUtils.eq(stopAtFirstValidatedCondition, block.stopAtFirstValidatedCondition)
				|| !MBeanUtils.eq(executables, block.executables)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		// The flag scales the list hash: with a list hash of 3, true gives 7 * 3 = 21 and false
		// gives 3.
		int result = stopAtFirstValidatedCondition ? 7 : 1;
		return result * MBeanUtils.computeHashCode(executables);
	}

	@Override
	public void toString(final OuterWithLevel outer) throws IOException {
		outer.writeln("{"); //$NON-NLS-1$
		// Children are written one level deeper than the braces.
		outer.incLevel().writeln(executables).decLevel();
		outer.writeln("}"); //$NON-NLS-1$
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// GETTER / SETTER
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public List<? extends IExecutable> getExecutables() {
		return executables;
	}

	public void setExecutables(final List<? extends IExecutable> executables) {
		this.executables = executables;
	}

	public CompilationLevel getOverrideCompilationLevel() {
		return overrideCompilationLevel;
	}

	public void setOverrideCompilationLevel(CompilationLevel overrideCompilationLevel) {
		this.overrideCompilationLevel = overrideCompilationLevel;
	}

	public boolean isStopAtFirstValidatedCondition() {
		return stopAtFirstValidatedCondition;
	}

	public void setStopAtFirstValidatedCondition(boolean stopAtFirstValidatedCondition) {
		this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
	}

	private static void checkLicence() {
		// Throws once the current time passes a non-zero expiry, for example an expiry of 1000
		// when the time is 1001.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
