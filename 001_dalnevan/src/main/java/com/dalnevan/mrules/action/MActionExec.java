/*
 * Runs an operating-system command taken from a string accessor and can store its exit code in a
 * rule variable. compileExecutable and internalExecute both consult the MRulesBreSecurityManager
 * first, so a configuration forbidding system calls stops the action when rules compile and again
 * when they run. When a variable name is set, compileExecutable resolves its type into cType
 * (Integer by default), and internalExecute converts the exit value to it. The command's standard
 * and error output are copied to the context's out and err. The same static licence check as in
 * MActionDefine must pass before the class loads.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractVariableCreator;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.security.MRulesBreSecurityManager;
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
import com.dalnevan.util.security.MRulesSecurityException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

@PersistantProperties(
		properties = @PersistantProperty(property = "command"))
public class MActionExec extends AbstractVariableCreator
	implements
		IAction {
	private static final long serialVersionUID = 6850685262720209327L;

	/** Id for import */
	public static final String EXEC_ID = "EXEC";

	/**
	 * Accessor giving the command line; it is compiled as a String read, and a null one fails
	 * compilation.
	 */
	private IReadAccessor command;

	/**
	 * Type of the exit-code variable; it is resolved only when a variable name is set, and
	 * internalExecute reads it only under that same condition.
	 */
	private transient Class<?> cType;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				String[] sa = LicenceHelper.LC1.split("\\|");
				if (!sa[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(sa[4]);
				}
				if (__LICENCE_VERSION.equals(sa[1])) {
					if (sa[2].matches(".*\\;?BRE\\;?.*")) {
						checkLicence();
						LicenceHelper.printLicence(sa);
					} else {
						throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
					}
				} else {
					throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, sa[1]));
				}
			} else {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/** Constructor */
	public MActionExec() {
		super();
	}

	/**
	 * Constructor
	 * @param command
	 */
	public MActionExec(IReadAccessor command) {
		super();
		this.command = command;
	}

	@Override
	protected void compileExecutable(ICompilationContext cContext) throws MRuleValidationException {
		try {
			// security check
			MRulesBreSecurityManager securityManager = cContext
					.getSecurityManager(MRulesBreSecurityManager.class);
			// A missing security manager lets the command through; only an explicit refusal blocks
			// it.
			if (securityManager != null && !securityManager.isAuthorizeSystemCalls()) {
				cContext.getLog().error(
						"Trying to compile a System Command execution Accessor while this is prohibited by security configuration.");
				throw new MRulesSecurityException(new MessageInfo(
						MRulesMessages.MRE_SEC_EXEC_COMPILE_FORBIDDEN));
			}
			// process
			if (this.getVar() != null && this.getVar().length() > 0) {
				super.compileExecutable(cContext);
				this.cType = (StringUtils.isEmpty(this.getType())) ? Integer.class : MBeanUtils.forName(this.getType(), true,
						cContext.getImports());
				// A type that an Integer cannot be converted to is rejected here rather than
				// failing when the exit code is stored.
				if (!ConvertUtils.isConvertible(Integer.class, this.cType)) {
					throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, Integer.class,
							this.cType), this);
				}
				cContext.getVariables().putType(this.getVarName(), this.cType);
			}
			if (this.command != null) {
				this.command.compileRead(cContext, String.class);
			} else {
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "command"), this);
			}
		} catch (MRulesSecurityException mrse) {
			throw new MRuleValidationException(mrse);
		} catch (UtilsException ue) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, this
					.getName()), this, ue);
		}
	}

	@Override
	public IExecutionResult execute(IExecutionContext ctxt) throws MActionExecutionException {
		try {
			return super.execute(ctxt);
		} catch (MExecutionException mee) {
			throw (MActionExecutionException) mee;
		}
	}

	@Override
	protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException {
		try {
			// security check
			MRulesBreSecurityManager securityManager = ctxt
					.getSecurityManager(MRulesBreSecurityManager.class);
			// Checked again at run time, since the execution context supplies its own security
			// manager, separate from the compilation context's.
			if (securityManager != null && !securityManager.isAuthorizeSystemCalls()) {
				ctxt.getLog().error(
						"Trying to run a System Command execution Accessor while this is prohibited by security configuration.");
				throw new MRulesSecurityException(new MessageInfo(MRulesMessages.MRE_SEC_EXEC_RUN_FORBIDDEN));
			}
			String cmd = ConvertUtils.getDefaultInstance().cast(String.class, this.command.get(ctxt));
			// A command converting to null ends the action with NA and creates no variable at all.
			if (cmd == null) {
				ctxt.debugSub("No system command to execute. Exiting.");
				return ExecutionResultState.NA.COND_NA;
			}
			if (ctxt.isDebugEnabled()) {
				ctxt.debugSub("Executing system command : " + cmd);
			}
			// The whole string goes to Runtime.exec, which splits it on whitespace without
			// interpreting quotes.
			final Process proc = Runtime.getRuntime().exec(cmd);
			// Both outputs are read while the command runs, the error output on a thread of its own,
			// so that a full pipe never blocks the command before it exits.
			final IOException[] errFailure = new IOException[1];
			Thread errReader = new Thread(() -> {
				try {
					getOutput(ctxt.getErr(), proc.getErrorStream());
				} catch (IOException e) {
					errFailure[0] = e;
				}
			});
			errReader.start();
			getOutput(ctxt.getOut(), proc.getInputStream());
			// Joining after the standard output reaches its end means both streams are drained
			// before waitFor.
			errReader.join();
			if (errFailure[0] != null) {
				throw errFailure[0];
			}
			// exitValue is read only after waitFor returns; an exit code of, for example, 1 is
			// cast to cType and stored under the variable name.
			proc.waitFor();
			if (ctxt.isDebugEnabled()) {
				ctxt.debugSub("Command exited with value : " + proc.exitValue());
			}
			if (this.getVar() != null && this.getVar().length() > 0) {
				Class<?> resultClass = this.cType;
				Object value = (ConvertUtils.getDefaultInstance().cast(resultClass, proc.exitValue()));
				ctxt.getVariables().put(this.getVarName(), value, resultClass);
				this.debugVariableCreation(ctxt, value);
			}
		} catch (InterruptedException e2) {
			throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e2);
		} catch (IOException e3) {
			throw new MActionExecutionException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e3);
		} catch (UtilsException e4) {
			throw new MActionExecutionException(e4, this);
		} catch (MAccessorException e5) {
			throw new MActionExecutionException(e5, this);
		}
		return ExecutionResultState.OK.COND_NA;
	}

	/**
	 * Copies the stream line by line into output, decoded with the platform default charset.
	 * readLine drops line terminators, so the lines "a" and "b" arrive as "ab".
	 */
	private static void getOutput(Appendable output, InputStream stream) throws IOException {
		if (output == null) {
			// Read to its end all the same, for the command may not exit while its pipe is full.
			stream.transferTo(OutputStream.nullOutputStream());
			return;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(stream,
					Charset.defaultCharset().name()));
			String s;
			while ((s = in.readLine()) != null) {
				output.append(s);
			}
		} finally {
			// Closing the reader also closes the process stream; a close failure is ignored
			// because the content has already been read.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					// OK
				}
			}
		}
	}

	@Override
	public String getImplementationId() {
		return MActionExec.EXEC_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		// Prints as EXEC(command); the variable is not shown.
		outer.write(this.getImplementationId()).write('(').write(this.command).write(')');
	}

	@Override
	public MActionExec clone() {
		MActionExec clone = (MActionExec) super.clone();
		// The command accessor is replaced by its own clone from MAddonsUtils.
		clone.command = MAddonsUtils.cloneAddon(this.command);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (super.equals(obj)) {
			MActionExec aeobj = (MActionExec) obj;
			return MBeanUtils.eq(this.command, aeobj.command);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Adds the command hash to the parent hash, covering the field that equals adds.
		return super.hashCode() + MBeanUtils.computeHashCode(this.command);
	}

	public IReadAccessor getCommand() {
		return this.command;
	}

	public void setCommand(IReadAccessor command) {
		this.command = command;
	}

	/**
	 * Fails only when an end time was set and the clock is past it.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
