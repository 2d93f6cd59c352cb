/*
 * Executing this action removes one variable from the execution context's variable map; compiling
 * it does nothing. setVar stores the name in two forms: the bare name, used for equality, hashing
 * and printing, and a '$'-prefixed copy, used as the map key. Loading the class runs a static
 * licence check that throws LicenceException when the signature, version, module or expiry test
 * fails.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractExecutable;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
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

/** Action to undefine a variable.
 */
@PersistantProperties(properties = { @PersistantProperty(property = "var") })
public class MActionUndefine
	extends AbstractExecutable implements IAction {

	public static final String UNDEF_ID = "UNDEF";

	/**
	 * serial id
	 */
	private static final long serialVersionUID = 7516063698494059509L;

	/**
	 * The variable name to be undefined, without the '$' character.
	 */
	private String var;

	/**
	 * The variable name to be undefined, with the '$' character.
	 */
	private String varName;

	public MActionUndefine() {
		// Void
	}

	// setVar is final, so this call made during construction cannot run a subclass override, and
	// varName is always derived along with var.
	public MActionUndefine(String var) {
		setVar(var);
	}



	@Override
	protected void compileExecutable(ICompilationContext ctxt)
			throws MRuleValidationException {
		/*
		 * Compilation does nothing on this action.
		 */
	}

	@Override
	public IExecutionResult execute(IExecutionContext context)
			throws MActionExecutionException {
		try {
			return super.execute(context);
		} catch (MExecutionException e) {
			// Narrows the checked exception to the type this override declares; any other
			// MExecutionException subtype would instead surface as ClassCastException.
			throw (MActionExecutionException) e;
		}
	}

	@Override
	protected IExecutionResult internalExecute(IExecutionContext context)
			throws MActionExecutionException {
		// Variables are keyed with the '$' prefix, so varName is the key here, and OK is returned
		// whether or not the variable existed.
		context.getVariables().remove(getVarName());
		// The check skips building the message when debug output is off.
		if (context.isDebugEnabled()) {
			context.debugSub(new StringBuilder("Variable ")
				.append(getVar())
				.append(" has been undefined.")
				.toString());
		}
		return ExecutionResultState.OK.COND_NA;
	}

	@Override
	public String getImplementationId() {
		return UNDEF_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		outer.write(getImplementationId())
			.write('(')
			.write(getVar())
			.write(')');
	}


	@Override
	public MActionUndefine clone() {
		// Both fields are immutable Strings, so the copy from super.clone can share them.
		return (MActionUndefine) super.clone();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null || this.getClass() != other.getClass()) {
			return false;
		}

		MActionUndefine o = (MActionUndefine) other;
		// Only var is compared because varName is always derived from it.
		return MBeanUtils.eq(var, o.var);
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(var);
	}


	/**
	 * Returns the variable name to undefine, with '$' char prefix.
	 * @return the varName
	 */
	public String getVarName() {
		return varName;
	}

	/**
	 * Returns the the variable name to undefine, without any '$' char prefix.
	 * @return the var
	 */
	public String getVar() {
		return var;
	}

	/**
	 * Sets the the variable name to undefine, without any '$' char prefix.
	 * @param var the var name to set
	 */
	public final void setVar(String var) {
		this.var = var;
		// For example, "total" becomes "$total", and null stays null.
		this.varName = var == null ? null : "$" + var; //$NON-NLS-1$
	}





	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	// Zero means no expiry; a non-blank fifth licence field replaces it with a millisecond
	// timestamp.
	private static long __LICENCE_ENDS = 0;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Builds an RSA public key from the embedded X.509-encoded key.
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()))));
			// LC2 must decrypt to the SHA-256 digest of LC1's UTF-8 bytes; otherwise the licence
			// is invalid.
			if (! Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Fields are split on '|': index 1 is the version, index 2 the module list, and index
			// 4 the expiry.
			String[] sa = LicenceHelper.LC1.split("\\|");
			if (! sa[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sa[4]);
			}
			if (! __LICENCE_VERSION.equals(sa[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,sa[1]));
			}
			// The optional semicolons make any module field that contains BRE match, such as
			// "ABC;BRE".
			if (! sa[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(sa);
		} catch (LicenceException le) {
			// LicenceExceptions keep their specific message; any other failure, such as a short
			// field array or an unparsable expiry, is wrapped as invalid.
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
