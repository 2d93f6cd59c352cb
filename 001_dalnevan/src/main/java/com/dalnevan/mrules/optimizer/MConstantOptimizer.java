/*
 * Replaces read accessors and conditions that ask to be wrapped into constants with a value
 * accessor or hard-coded condition holding their value, computed once at compile time. The
 * recursive optimizer base calls doBeforeChildren for each node and uses a non-null result as its
 * replacement, while doAfterChildren never replaces anything. Loading the class runs a licence
 * check in the static initializer and fails class loading when that check fails.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.accessor.MValueAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MHardCodedCondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This class optimizes the ruleset by turning human-configurable conditions (accessor = <>constant> and condition = true;false)
 * into pre-computed values.
 */
public class MConstantOptimizer extends AbstractRecursiveOptimizer {

	/**
	 * Must appear in the third pipe-separated field of the licence string.
	 */
	private static final String __MODULE_NAME =									"BRE";
	/**
	 * Must equal the second pipe-separated field of the licence string exactly.
	 */
	private static final String __LICENCE_VERSION =								"2";							// To be used to check licence version.
	/**
	 * Expiry in epoch milliseconds, read from the fifth licence field during static
	 * initialization; it stays zero when that field is blank, and zero disables the expiry test.
	 */
	private static long __LICENCE_ENDS =										0;

	public MConstantOptimizer() {
		super();
	}

	/**
	 * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doBeforeChildren(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo, com.dalnevan.mrules.addon.IAddon)
	 */
	@Override
	protected IAddon doBeforeChildren(ICompilationContext pCtxt, IAddon pParentAddon, PersistantPropertyInfo pCurrentProperty,
			IAddon pCurrentNode) throws MRuleValidationException {
		// Both evaluation exception types are rewrapped as MRuleValidationException, the only
		// checked exception this method declares.
		try {
			// Top node is the ruleset : no check.
			// NO! NO! NO! We cannot turn the ruleset into a constant !!
			if (pParentAddon == null) {
				// A null result leaves the node in place.
				return null;
			}
			// An accessor is tested before a condition, so a node that is both becomes a value
			// accessor.
			if (IReadAccessor.class.isAssignableFrom(pCurrentNode.getClass())) {
				IReadAccessor lAcc = (IReadAccessor) pCurrentNode;
				if (!lAcc.isShouldBeWrappedToConstantValue()) {
					return null;
				}
				// The value is read once, against an execution context made from the compile
				// context, and is frozen from then on.
				Object lValue = lAcc.get(pCtxt.convertToExecutionContext());
				// A null value gives no class to record; otherwise the runtime class is kept, so
				// an Integer 5 gives MValueAccessor(5, Integer.class).
				MValueAccessor lNewAcc =
											lValue == null ?
													new MValueAccessor(null)
													: new MValueAccessor(lValue, lValue.getClass());
				lNewAcc.compileRead(pCtxt);
				if (pCtxt.getLog().isDebugEnabled()) {
					pCtxt.getLog().debug("Accessor [" + lAcc + "] has been transformed into constant [" + lNewAcc + "]");
				}
				return lNewAcc;
			}
			else if (ICondition.class.isAssignableFrom(pCurrentNode.getClass())) {
				ICondition lCond = (ICondition) pCurrentNode;
				if (lCond.isShouldBeWrappedToConstantValue()) {
					// The condition is evaluated once, and its boolean result becomes the fixed
					// outcome.
					MHardCodedCondition lNewCond = new MHardCodedCondition(lCond.evaluate(pCtxt.convertToExecutionContext()));
					lNewCond.compile(pCtxt);
					if (pCtxt.getLog().isDebugEnabled()) {
						pCtxt.getLog().debug("Accessor [" + lCond + "] has been transformed into constant [" + lNewCond + "]");
					}
					return lNewCond;
				}
			}
			// Other node kinds, and conditions not flagged for wrapping, stay unchanged.
			return null;
		}
		catch (MAccessorException _iae) {
			throw new MRuleValidationException(_iae);
		}
		catch (MConditionEvaluationException _ice) {
			throw new MRuleValidationException(_ice);
		}
	}

	/**
	 * @see com.dalnevan.mrules.optimizer.AbstractRecursiveOptimizer#doAfterChildren(com.dalnevan.mrules.context.compile.ICompilationContext, com.dalnevan.mrules.addon.IAddon, com.dalnevan.mrules.addon.PersistantPropertyInfo, com.dalnevan.mrules.addon.IAddon)
	 */
	@Override
	protected IAddon doAfterChildren(ICompilationContext pCtxt, IAddon pParentAddon, PersistantPropertyInfo pCurrentProperty,
			IAddon pCurrentNode) throws MRuleValidationException {
		// No processing after children have been scanned.
		return null;
	}

	static {
		// Any other failure, such as a missing algorithm, too few fields or a non-numeric expiry,
		// is turned into an invalid-licence LicenceException.
		try {
			// Check licence.
			Cipher lCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey lPubK = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			lCipher.init(Cipher.DECRYPT_MODE, lPubK);
			// Decrypting LC2 with the public key must give the SHA-256 digest of LC1, which ties
			// LC1 to the matching private key.
			byte[] lDecoded = lCipher.doFinal(LicenceHelper.LC2);
			MessageDigest lMD = MessageDigest.getInstance("SHA-256");
			byte[] lShouldBeSameShit = lMD.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(lDecoded, lShouldBeSameShit)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Field 1 holds the version, field 2 the module list and field 4 the expiry; fewer
			// than five fields throws, and the outer catch turns that into an invalid-licence
			// error.
			String[] lCs = LicenceHelper.LC1.split("\\|");
			if (!lCs[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(lCs[4]);
			}
			// Check version and module name.
			if (!MConstantOptimizer.__LICENCE_VERSION.equals(lCs[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lCs[1]));
			}
			// Both semicolons are optional, so this is a substring test: "BRE" and "CORE;BRE;X"
			// both match.
			if (!lCs[2].matches(".*\\;?" + MConstantOptimizer.__MODULE_NAME + "\\;?" + ".*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, MConstantOptimizer.__MODULE_NAME));
			}
			// Runs only after the expiry has been parsed above.
			checkLicence();
			LicenceHelper.printLicence(lCs);
		}
		catch (LicenceException _le) {
			throw _le;
		}
		catch (Exception _e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _e);
		}
	}

	/**
	 * Throws once the current time passes the expiry; an expiry of zero or less never expires.
	 */
	private static void checkLicence() {
		if (MConstantOptimizer.__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > MConstantOptimizer.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}

}
