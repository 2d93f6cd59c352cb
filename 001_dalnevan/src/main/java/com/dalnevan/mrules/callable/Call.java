/*
 * Models a CALL that names a callable through a read accessor and passes it named arguments.
 * Compilation checks the name. When the name is a constant, it also asks the execution set, which
 * must then be an ICallableRepository, whether that name exists; argument expressions are compiled
 * in the same context. Execution reads each argument in the caller's context, stores the values as
 * "$"-prefixed variables of a fresh sub-context, then hands the resolved name and that sub-context
 * to the repository. Argument order does not matter for printing, hashing or equality. Loading the
 * class runs a signed licence check that throws LicenceException on failure.
 */
package com.dalnevan.mrules.callable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.base.AbstractArgument;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MInOutExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractExecutable;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Represents a CALL of a callable.<br>
 * Example : CALL my_rule()
 */
@PersistantProperties(properties = {@PersistantProperty(property = "callable"), //
        @PersistantProperty(property = "arguments", alias = "argument")})
public class Call extends AbstractExecutable implements IExecutable.ValueReturning {
	private static final long serialVersionUID = -2639602295396908175L;
	public static final String CALL_ID = "CALL";

	// Yields the callable's name, which is compiled and read as a String.
	private IReadAccessor callable;
	// When the call runs, each entry becomes a variable named "$" plus its name; null means the
	// call passes no arguments.
	private List<? extends Call.Argument> arguments;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	// Expiry time in epoch milliseconds taken from the licence data; it stays 0 when that field is
	// blank, and checkLicence treats 0 as no expiry.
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
			// The signature check passes only if decrypting LC2 with the public key gives exactly
			// the SHA-256 digest of the UTF-8 bytes of LC1.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] bexp = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			bexpt = cipher.doFinal(bexpt);
			if (!Arrays.equals(bexpt, bexp)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			} else {
				// LC1 is pipe-separated: field 1 is the version, field 2 the module list and field
				// 4 the expiry. Too few fields makes the indexing throw, and the generic catch
				// turns that into an invalid-licence error.
				String[] data = LicenceHelper.LC1.split("\\|");
				// The expiry is parsed before the version and module checks because checkLicence,
				// called after them, reads it.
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
	 * Validate the identifier
	 */
	@Override
	protected void compileExecutable(final ICompilationContext ctxt) throws MRuleValidationException {
		if (ctxt.getLog().isDebugEnabled()) {
			ctxt.getLog().debug("Compiling call for callable " + callable);
		}
		if (callable == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_CALLABLE_NOT_FOUND, callable), this);
		}
		// Compiling with String.class fixes the name's type before the constant check below
		// evaluates it.
		callable.compileRead(ctxt, String.class);
		// A constant name is evaluated once at compile time, through an execution context derived
		// from ctxt. An unknown name, or an execution set that is not a repository, therefore
		// fails here. A non-constant name is only resolved when the call runs.
		if (callable.isConstantValue()) {
			try {
				if (!(ctxt.getExecutionSet() instanceof ICallableRepository //
						&& ((ICallableRepository) ctxt.getExecutionSet()).validate((String) callable.get(ctxt.convertToExecutionContext())))) {
					throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_CALLABLE_NOT_FOUND, callable), this);
				}
			} catch (MAccessorException ae) {
				throw new MRuleValidationException(ae);
			}
		}
		if (arguments != null) {
			for (Call.Argument a : arguments) {
				// Argument expressions are compiled against the caller's context, which is the
				// context they are read from at execution.
				a.getValue().compileRead(ctxt);
			}
		}
		if (ctxt.getLog().isDebugEnabled()) {
			ctxt.getLog().debug("End compiling call for callable " + callable);
		}
	}

	@Override
	public CostInfo getEstimatedReadCost(final ICompilationContext ctxt) throws MRuleValidationException {
		// Starts from the cost of reading the name. A non-constant name adds 10, and every call
		// adds 1: a base of 3 gives 14 for a non-constant name and 4 for a constant one.
		final CostInfo ret = callable.getEstimatedReadCost(ctxt);
		if (callable.isConstantValue()) {
			try {
				((ICallableRepository) ctxt.getExecutionSet()).getEstimatedReadCost((String) callable.get(ctxt.convertToExecutionContext()), ctxt);
			} catch (MAccessorException ae) {
				throw new MRuleValidationException(ae);
			}
		} else {
			ret.addEstimatedCost(10);
		}
		ret.addEstimatedCost(1);
		return ret;
	}

	/**
	 * Executes the call :
	 * <ul>
	 * <li>Gets a sub context for new variables
	 * <li>Evaluates arguments to create variables in this context
	 * <li>Evaluates call
	 * </ul>
	 */
	@Override
	protected IExecutionResult internalExecute(final IExecutionContext ctxt) throws MExecutionException {
		final MInOutExecutionContext newCtxt;
		try {
			newCtxt = ctxt.getSubContextForNewVariables();
			if (arguments != null) {
				for (Call.Argument a : arguments) {
					// Values are read from ctxt, the caller's context, so one argument cannot see
					// another's variable. Each value is stored in newCtxt under its "$" name;
					// argument x becomes $x.
					newCtxt.getVariables().put(a.getVarName(), a.getValue().get(ctxt));
				}
			}
			if (ctxt.isDebugEnabled()) {
				ctxt.debug("Calling " + callable + " with arguments : " + newCtxt.getVariables());
			}
			// The name is read from newCtxt, so a non-constant name can use the argument
			// variables. The execution set is cast without a check, so at run time it must be an
			// ICallableRepository.
			return //
			((ICallableRepository) ctxt.getExecutionSet()).call((String) callable.get(newCtxt), newCtxt);
		} catch (MAccessorException ae) {
			throw new MExecutionException(ae);
		}
	}

	/**
	 * @see com.dalnevan.mrules.addon.IAddon#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return CALL_ID;
	}

	/**
	 * Prints the CALL
	 */
	@Override
	public void toString(final OuterWithLevel outer) throws IOException {
		outer.write(CALL_ID).write(' ').write(callable).writeln('(');
		outer.incLevel();
		if (arguments != null) {
			// Sorting a copy prints the arguments in their natural order without reordering the
			// stored list, so calls that differ only in argument order print the same.
			final ArrayList<Argument> arg = new ArrayList<Argument>(arguments);
			Collections.sort(arg);
			for (Argument a : arg) {
				outer.write(a).writeln(',');
			}
		}
		outer.decLevel();
		outer.writeln(')');
	}

	@Override
	public Call clone() {
		// The argument list and each argument are cloned into a new ArrayList, so the copy's
		// arguments can change without touching this call's.
		final Call c = (Call) super.clone();
		if (arguments != null) {
			final ArrayList<Argument> args = new ArrayList<Argument>(arguments.size());
			c.arguments = args;
			for (Argument arg : arguments) {
				args.add((Argument) arg.clone());
			}
		}
		return c;
	}

	@Override
	public int hashCode() {
		// The argument hash ignores order, matching equals, which compares the argument
		// collections without regard to order.
		return MBeanUtils.computeHashCode(callable) + MBeanUtils.computeHashCodeNoOrder(arguments);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final Call so = (Call) o;
		return MBeanUtils.eq(callable, so.callable) && MBeanUtils.isCollectionsEquivalent(arguments, so.arguments);
	}

	// bean accessors
	public IReadAccessor getCallable() {
		return callable;
	}

	public void setCallable(final IReadAccessor callable) {
		this.callable = callable;
	}

	public List<? extends Call.Argument> getArguments() {
		return arguments;
	}

	public void setArguments(final List<? extends Call.Argument> arguments) {
		this.arguments = arguments;
	}

	public static class Argument extends AbstractArgument {
		private static final long serialVersionUID = 4398951080975434884L;
		private String varName;

		public Argument() {
		}

		public Argument(String name, IReadAccessor value) {
			super(name, value);
		}

		/**
		 * @see com.dalnevan.mrules.base.AbstractArgument#setName(java.lang.String)
		 */
		@Override
		public final void setName(String name) {
			super.setName(name);
			// Keeps varName in step with the name on every rename, and final stops subclasses from
			// breaking that link. The name "x" gives "$x"; null gives null.
			varName = name == null ? null : "$" + name;
		}

		public String getVarName() {
			return varName;
		}
	}

	private static void checkLicence() {
		// Counts as expired only when an expiry was set and the current time is past it.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
