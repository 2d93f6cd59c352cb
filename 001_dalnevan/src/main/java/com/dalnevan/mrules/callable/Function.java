/*
 * Defines a named function whose body is a list of executables run in order when the function is
 * called. Compilation requires a name and compiles the body in a CallableCompilationContext, so
 * the body's compile-time variables stay separate from the caller's. A call runs the body in the
 * given context, which Call fills with the argument variables. Any directive aimed at this
 * function other than RETURN is rejected. Identity rests on the name alone. Loading the class runs
 * a signed licence check that throws LicenceException on failure.
 */
package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.AbstractAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractExecutable;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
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
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * A function is a named list of executables.<br>
 * Example : <code>FUNCTION my_fcall() {
 * ...
 * }
 * </code>
 */
@PersistantProperties(properties = {@PersistantProperty(property = "executables", alias = "executable")})
public class Function extends AbstractAddon implements ICallable {
	private static final long serialVersionUID = 4166400971740666757L;
	public static final String FUNCTION_ID = "FUNCTION";

	// Run in list order by call; null counts as an empty body in the cost estimate.
	private List<? extends IExecutable> executables;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	// Expiry time in epoch milliseconds; 0, the value when the licence field is blank, means no
	// expiry.
	private static long __LICENCE_ENDS = 0;

	// Checks the signed licence data: signature, version, module and expiry date
	static {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Key publicKey = factory.generatePublic(new X509EncodedKeySpec(
					Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray())));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] bexpt = LicenceHelper.LC2;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The licence is accepted only if decrypting LC2 with the public key yields exactly
			// this SHA-256 digest of LC1.
			byte[] bexp = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			bexpt = cipher.doFinal(bexpt);
			if (!Arrays.equals(bexpt, bexp)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			} else {
				// The fields are pipe-separated: index 1 holds the version, 2 the modules and 4
				// the expiry. The expiry is read first because checkLicence needs it.
				String[] data = LicenceHelper.LC1.split("\\|");
				if (!data[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(data[4]);
				}
				if (!__LICENCE_VERSION.equals(data[1])) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, data[1]));
				} else if (!data[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				} else {
					checkLicence();
					LicenceHelper.printLicence(data);
				}
			}
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Validates the function name and compiles its executables in a dedicated compilation context.
	 */
	@Override
	public void compile(ICompilationContext ctxt) throws MRuleValidationException {
		if (ctxt.getLog().isDebugEnabled()) {
			ctxt.getLog().debug("Compiling function " + getName());
		}
		// The name is checked before the body is compiled, so a nameless function fails with
		// MRE_NULL_PARAMETER and its body is never compiled.
		if (getName() == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "name"), this);
		}
		// Each compile gets a fresh wrapper, so variables declared while compiling this body land
		// in that wrapper's own map.
		AbstractExecutable.compileExecutables(new CallableCompilationContext(ctxt), executables);
		if (ctxt.getLog().isDebugEnabled()) {
			ctxt.getLog().debug("End compiling function " + getName());
		}
	}

	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
		// The cost depends only on how many executables there are: 4 executables give 400, and a
		// null list gives 0.
		return new CostInfo(100 * (executables == null ? 0 : executables.size()));
	}

	/**
	 * Executes the function's executables. Only a RETURN directive may end the function;
	 * any other directive applying to it is an error.
	 * 
	 * @see com.dalnevan.mrules.callable.ICallable#call(com.dalnevan.mrules.context.execute.IExecutionContext)
	 */
	@Override
	public IExecutionResult call(final IExecutionContext ctxt) throws MExecutionException {
		final IExecutionResult ret;
		if (ctxt.isDebugEnabled()) {
			ctxt.debugEntering("Entering function " + getName());
		}
		try {
			// Runs the body directly in ctxt, so when Call invokes this function the "$" argument
			// variables are visible to every executable.
			ret = AbstractExecutable.execute(ctxt, this, executables, false);
			// This is a function, handle only RETURN directive :
			if (ret.isContainingDirective() //
					&& ret.getDirective().isApplyingTo(this) //
					&& !"RETURN".equalsIgnoreCase(ret.getDirective().getType())) {
				throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN, ret.getDirective().getType(), getImplementationId()
						+ " (" + getName() + ")", ret.getDirective().getDebugInfo()), this);
			}
			return ExecutionResultWrapper.wrapForDirective(ret, null);
		} finally {
			// Runs in finally so the exit is logged even when an executable throws.
			if (ctxt.isDebugEnabled()) {
				ctxt.debugExiting("Exiting function " + getName());
			}
		}
	}

	@Override
	public void toString(final OuterWithLevel outer) throws IOException {
		outer.write(FUNCTION_ID).write(' ').write(getName()).writeln("() {");
		outer.incLevel().writeln(executables).decLevel();
		outer.writeln('}');
	}

	@Override
	public String getImplementationId() {
		return FUNCTION_ID;
	}

	@Override
	public Function clone() {
		final Function f = (Function) super.clone();
		// The body is cloned through cloneAddons, so changes to the copy's executables list do not
		// reach this function's list.
		f.executables = MAddonsUtils.cloneAddons(executables);
		return f;
	}

	@Override
	public int hashCode() {
		// Hashing and equality both use only the name, so two functions with the same name but
		// different bodies are equal.
		return MBeanUtils.computeHashCode(getName());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final Function so = (Function) o;
		return MBeanUtils.eq(getName(), so.getName());
	}

	// bean accessors
	public List<? extends IExecutable> getExecutables() {
		return executables;
	}

	public void setExecutables(List<? extends IExecutable> executables) {
		this.executables = executables;
	}

	private static void checkLicence() {
		// Counts as expired only when an expiry was set and the current time is past it.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
