/*
 * Declares a rule variable from a source accessor, optionally forcing a declared type onto the
 * value, and refuses to load the class unless the licence data in LicenceHelper passes a
 * signature, version, module and expiry check. At compile time compileExecutable resolves the
 * declared type into cType and records the variable's class and element type in the compilation
 * context. At run time internalExecute reads the source, converts it with cType and stores the
 * value, class and element type in the execution variables. cType is transient and is set only by
 * compileExecutable, so internalExecute relies on compilation having run on the same instance.
 */
package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.AbstractVariableCreatorSource;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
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

import javax.crypto.Cipher;

/**
 * Creates or converts a variable (with a cast). For a collection, it can force the conversion of each element.
 */
public class MActionDefine extends AbstractVariableCreatorSource implements IAction {
	/** Id for import */
	public static final String			DEF_ID			= "DEF";

	private static final long			serialVersionUID	= 7516063698494059509L;

	/**
	 * Class named by getType() and resolved against the context imports; it is null when no type
	 * is given, and the source's own type is then kept.
	 */
	private transient Class<?>			cType;

	private static final String	__MODULE_NAME	= "BRE";
	private static final String	__LICENCE_VERSION	= "2";
	/**
	 * Licence end time in epoch milliseconds, parsed from the fifth '|' field of LC1; it stays 0
	 * when that field is blank, and checkLicence treats 0 as having no end.
	 */
	private static long __LICENCE_ENDS;

	static {
		// Runs once at class load. LC2 is decrypted with the embedded RSA public key and must
		// equal the SHA-256 digest of LC1 in UTF-8. LC1 is then split on '|': its second field
		// must equal "2", and its third must contain BRE.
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
					// The semicolons are optional in the pattern, so any third field containing
					// BRE is accepted, for example "X;BRE" or "BRE".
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
	public MActionDefine() {
		super();
	}

	/**
	 * Constructor
	 * @param varName
	 * @param source
	 */
	public MActionDefine(String varName, IReadAccessor source) {
		super(varName, source);
	}

	@Override
	protected void compileExecutable(ICompilationContext cContext) throws MRuleValidationException {
		super.compileExecutable(cContext);
		try {
			// An empty type name leaves cType null. Otherwise the name is resolved through the
			// imports, and a resolution failure becomes the compile error in the catch below.
			this.cType = StringUtils.isEmpty(this.getType()) ? null : MBeanUtils.forName(this.getType(), true, cContext
					.getImports());
			Class<?> actionClass = this.getSource().getType(cContext);
			Class<?> actionGType = this.getSource().getGenericCollectionType(cContext);
			// There are three cases. With no type, the source class and element type are kept. A
			// collection source keeps its class and takes cType as element type. Any other source
			// is declared as cType. So a List source with type Integer becomes a List of Integer,
			// and a String source with type Integer becomes Integer.
			if (this.cType == null) {
				cContext.getVariables().putTypes(this.getVarName(), actionClass, actionGType);
			} else if (actionGType != null || MBeanUtils.isCollectionClass(actionClass, true)) {
				// An unknown element type is accepted here without a conversion check.
				if (actionGType == null || ConvertUtils.isConvertible(actionGType, this.cType)) {
					cContext.getVariables().putTypes(this.getVarName(), actionClass, this.cType);
				} else {
					throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, actionGType,
							this.cType), this);
				}
			} else if (actionClass == null || ConvertUtils.isConvertible(actionClass, this.cType)) {
				cContext.getVariables().putType(this.getVarName(), this.cType);
			} else {
				throw new MRuleValidationException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, actionClass, this.cType),
						this);
			}
		} catch (UtilsException e) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, this
					.getName()), this, e);
		} catch (MAccessorException e2) {
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, this
					.getName()), this, e2);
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
			Class<?> resultClass = this.cType;
			Class<?> resultGType = this.getSource().getGenericCollectionType(ctxt);
			Object value = this.getSource().get(ctxt);
			// With a type and a collection value, the value is converted to a new collection and
			// cType becomes the element type, matching the collection branch of compileExecutable.
			if (resultClass != null && MBeanUtils.isCollectionInstance(value, true)) {
				Class<?> srcClass = MBeanUtils.isCollectionInstance(value, false) ? value.getClass() : null;
				value = MBeanUtils.convertToCollection(srcClass, resultClass, value);
				resultGType = resultClass;
				resultClass = value.getClass();
			} else if (value != null) {
				resultGType = null;
				// An explicit type converts the value, as compileExecutable declared the variable with it.
				value = resultClass == null ? value : ConvertUtils.getDefaultInstance().cast(resultClass, value);
				resultClass = value.getClass();
			}
			ctxt.getVariables().put(this.getVarName(), value, resultClass, resultGType);
			this.debugVariableCreation(ctxt, value);
		} catch (UtilsException e) {
			throw new MActionExecutionException(e, this);
		} catch (MAccessorException e2) {
			throw new MActionExecutionException(e2, this);
		}
		return ExecutionResultState.OK.COND_NA;
	}

	@Override
	public String getImplementationId() {
		return MActionDefine.DEF_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		// Prints as DEF(var = source).
		outer.write(this.getImplementationId()).write('(').write(this.getVar()).write(" = ").write(this.getSource())
				.write(')');
	}

	@Override
	public MActionDefine clone() {
		return (MActionDefine) super.clone();
	}

	/**
	 * Fails only when an end time was set and the clock is past it; the static block calls this
	 * once per class load.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
