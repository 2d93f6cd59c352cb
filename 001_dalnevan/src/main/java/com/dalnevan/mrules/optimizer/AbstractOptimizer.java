/*
 * Base for optimizers: the final optimize method decides whether a pass runs and then hands the
 * addon to the subclass's pOptimize. When the addon is an IMRuleExecutionSet, a property named
 * after the concrete class plus ".activated" overrides the per-instance activated flag in either
 * direction; otherwise that flag alone decides. Debug messages record whether the pass was
 * skipped, started, forced or ended. Loading the class runs the same static licence check as the
 * math operators, and a subclass cannot initialise unless this class does.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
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

import javax.crypto.Cipher;

/**
 * Base abstract class for all {@link IMOptimizer} implementations.
 */
public abstract class AbstractOptimizer implements IMOptimizer {

	/**
	 * Global switch, true by default; an execution-set property can override it for a single set.
	 */
	private boolean activated = true;

	// Licence embedded code.
	// ---------- Licence check ----------
	private static final String __MODULE_NAME = "BRE";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS; // time in millis

	static {
		try {
			Cipher ciph = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Same verification as in the operators: LC2 decrypted with RSA must equal the SHA-256
			// of LC1, and then version "2", module BRE and expiry are checked.
			ciph.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

			byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] decrypted = ciph.doFinal(LicenceHelper.LC2);

			if (!Arrays.equals(decrypted, hash)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] arr = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$

			// Field 4: expiration, field 1: version, field 2: modules.
			if (!arr[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(arr[4]);
			}

			if (!AbstractOptimizer.__LICENCE_VERSION.equals(arr[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, arr[1]));
			}

			if (!arr[2]
					.matches(".*\\;?" + AbstractOptimizer.__MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, AbstractOptimizer.__MODULE_NAME));
			}

			AbstractOptimizer.checkLicence();

			LicenceHelper.printLicence(arr);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/** CTOR */
	public AbstractOptimizer() {
		super();
	}

	@Override
	public final void optimize(ICompilationContext ctxt, IAddon addon) throws MRuleValidationException {
		boolean force = false;

		// Only execution sets carry the override property; for any other addon force stays false
		// and the global flag decides.
		if (addon instanceof IMRuleExecutionSet) {
			Object activationProperty = ((IMRuleExecutionSet) addon).getProperty(this.getActivationPropertyName());
			if (activationProperty != null) {
				// Boolean.parseBoolean is true only for "true" in any letter case. Any other
				// non-null value, such as "yes" or "1", therefore skips this optimizer for the set
				// even when it is globally activated.
				if (!Boolean.parseBoolean(activationProperty.toString())) {
					if (ctxt.getLog().isDebugEnabled()) {
						ctxt.getLog().debug("Skipping optimizer: " + this.getClass().getSimpleName() + " (forced)."); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return;
				}
				// A property equal to true forces the pass even after setActivated(false).
				force = true;
			}
		}

		if (!force && !this.isActivated()) {
			if (ctxt.getLog().isDebugEnabled()) {
				ctxt.getLog().debug("Skipping optimizer: " + this.getClass().getSimpleName() + " (global)."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		if (ctxt.getLog().isDebugEnabled()) {
			// The "(forced)" suffix marks a run that happens only because of the set property
			// while the global flag is off.
			ctxt.getLog().debug("Starting optimizer: " + this.getClass().getSimpleName() + (this.isActivated() ? "." : " (forced).")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Exceptions from pOptimize propagate unchanged, and the ending debug message is then not
		// logged.
		this.pOptimize(ctxt, addon);

		if (ctxt.getLog().isDebugEnabled()) {
			ctxt.getLog().debug("Ending optimizer: " + this.getClass().getSimpleName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return Name of the {@link IMRuleExecutionSet} property that overrides the global
	 *         activation of this optimizer.
	 */
	public String getActivationPropertyName() {
		// Built from the runtime class, so each concrete subclass has its own key; a subclass
		// x.Folder reads x.Folder.activated.
		return this.getClass().getName() + ".activated";
	}

	/** Performs the optimization, called by {@link #optimize(ICompilationContext, IAddon)}. */
	protected abstract void pOptimize(ICompilationContext ctxt, IAddon addon) throws MRuleValidationException;

	/** @return <code>true</code> if this optimizer is globally activated. */
	public boolean isActivated() {
		return this.activated;
	}

	/**
	 * @param activated Global activation flag, can be overridden by an {@link IMRuleExecutionSet} property.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	private static void checkLicence() {
		// Expiration :
		if (AbstractOptimizer.__LICENCE_ENDS > 0) {
			// Expiry is tested only once, while the class initialises; a value of zero, left by a
			// blank field 4, means no limit.
			if (System.currentTimeMillis() > AbstractOptimizer.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
