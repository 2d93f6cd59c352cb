/*
 * Turns a command string into a control directive for the rule executor, or raises an error with a
 * rule-defined message when the command is RAISEERROR. compileExecutable requires the command,
 * compiles the optional message as a String, and compiles the optional return value with any type.
 * internalExecute then either throws, or wraps an ExecutionControlDirective built from command,
 * appliesTo and debug info into an NA result, adding the return value when one is set. Commands
 * other than RAISEERROR are not checked against any list here and reach the directive as they are.
 * The same static licence check as in the other actions must pass before the class loads.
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
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionControlDirective;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

@PersistantProperties(
		properties = {@PersistantProperty(property = "command"),
				@PersistantProperty(property = "appliesTo"),
				@PersistantProperty(property = "message"),
				@PersistantProperty(property = "returnValue")})
public class MActionFlowControl extends AbstractBasicAction {

	private static final long	serialVersionUID	= 6850685262720209327L;

	/** Id for import */
	public static final String	FLOWCONTROL_ID		= "FLOWCONTROL";

	// Directive name; RAISEERROR is acted on here, and any other name is passed on in the
	// directive.
	private String				command;
	// Optional target of the directive, passed on as is, possibly null.
	private String				appliesTo;
	// Text of the RAISEERROR error; it is read only for that command.
	private IReadAccessor		message;
	// Value sent with the directive; when null, the plain directive result is returned.
	private IReadAccessor		returnValue;

	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray()))));
			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				String[] sa = LicenceHelper.LC1.split("\\|");
				if (!sa[4].trim().isEmpty()) {
					__LICENCE_ENDS =  Long.parseLong(sa[4]);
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
	public MActionFlowControl() {
		super();
	}

	/**
	 * @param command
	 *            command parameter
	 */
	public MActionFlowControl(String command) {
		this(command, null);
	}

	/**
	 * @param command
	 *            command parameter
	 * @param appliesTo
	 *            appliesTo parameter
	 */
	public MActionFlowControl(String command, String appliesTo) {
		super();
		this.command = command;
		this.appliesTo = appliesTo;
	}

	@Override
	protected void compileExecutable(ICompilationContext cContext) throws MRuleValidationException {
		// Only command is mandatory; a missing message or return value just leaves that part out.
		if (command == null) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "command"), this);
		}
		if (message != null) {
			message.compileRead(cContext, String.class);
		}
		if (returnValue != null) {
			// returnValue type could be anything...
			returnValue.compileRead(cContext);
		}
	}

	@Override
	protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException {
		try {
			// RAISEERROR always throws, so appliesTo and returnValue are not used for it. A null
			// message becomes empty text, and a message "limit reached" gives a dynamic code
			// RAISEERROR with that text.
			if ("RAISEERROR".equals(command)) {
				Object msg = message == null ? null : message.get(ctxt);
				throw new MActionExecutionException(new MessageInfo(
						new MessageCode.DynamicMessageCode("RAISEERROR", msg == null ? "" : msg.toString())));
			}

			// Both results carry the NA state; the return value is evaluated at the moment the
			// directive is issued.
			if (returnValue == null) {
				return ExecutionResultWrapper.wrapForDirective(ExecutionResultState.NA.COND_NA,
						new ExecutionControlDirective(command, appliesTo, this.getDebugInfo()));
			} else {
				Object v = returnValue.get(ctxt);
				return ExecutionResultWrapper.wrapForDirectiveAndReturnedValue(ExecutionResultState.NA.COND_NA, v,
						new ExecutionControlDirective(command, appliesTo, this.getDebugInfo()));
			}
		} catch (MAccessorException mae) {
			throw new MActionExecutionException(mae, this);
		}
	}

	@Override
	public String getImplementationId() {
		return MActionFlowControl.FLOWCONTROL_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		// Prints as FLOWCONTROL(command, appliesTo, message, returnValue), skipping null parts.
		outer.write(this.getImplementationId()).write('(').write(this.command);
		if (this.appliesTo != null) {
			outer.write(", ").write(this.appliesTo);
		}
		if (this.message != null) {
			outer.write(", ").write(this.message);
		}
		if (this.returnValue != null) {
			outer.write(", ").write(this.returnValue);
		}
		outer.write(')');
	}

	@Override
	public MActionFlowControl clone() {
		// Only the two accessors are cloned; command and appliesTo are strings and are shared with
		// the copy.
		MActionFlowControl clone = (MActionFlowControl) super.clone();
		clone.message = MAddonsUtils.cloneAddon(this.message);
		clone.returnValue = MAddonsUtils.cloneAddon(this.returnValue);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj != null && this.getClass() == obj.getClass()) {
			MActionFlowControl aeobj = (MActionFlowControl) obj;
			return MBeanUtils.eq(this.command, aeobj.command) && MBeanUtils.eq(this.appliesTo, aeobj.appliesTo)
					&& MBeanUtils.eq(this.message, aeobj.message) && MBeanUtils.eq(this.returnValue, aeobj.returnValue);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same four fields that equals compares, so equal actions hash
		// alike.
		return MBeanUtils.computeHashCode(this.command) + MBeanUtils.computeHashCode(this.appliesTo)
				+ MBeanUtils.computeHashCode(this.message) + MBeanUtils.computeHashCode((this.returnValue));
	}

	public IReadAccessor getMessage() {
		return this.message;
	}

	public void setMessage(IReadAccessor message) {
		this.message = message;
	}

	public String getAppliesTo() {
		return this.appliesTo;
	}

	public void setAppliesTo(String appliesTo) {
		this.appliesTo = appliesTo;
	}

	public String getCommand() {
		return this.command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public IReadAccessor getReturnValue() {
		return this.returnValue;
	}

	public void setReturnValue(IReadAccessor returnValue) {
		this.returnValue = returnValue;
	}

	// Fails only when an end time was set and the clock is past it.
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
