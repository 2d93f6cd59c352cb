/*
 * Runs the compile, optimize and execute lifecycle shared by rule execution sets. Each public
 * final step opens a JMX recorder, sets the context phase or initialises the context, logs, calls
 * an abstract hook that subclasses implement, and reports success or failure to the recorder.
 * Compile and optimize both end by renumbering the cache identifiers of the addons held in the
 * compilation context. Name, URI, description and property accessors all delegate to one metadata
 * object. A static initializer verifies a signed licence when the class loads and stores an expiry
 * time that each compile checks again.
 */
package com.dalnevan.mrules.set;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.jmx.MRuleExecutionSetManagementBean;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.ObjOut;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.rules.ObjectFilter;

/**
 * <p>
 * Abstract parent for all IMRuleExecutionSet implementations.
 * 
 */

public abstract class AbstractMRuleExecutionSet implements IMRulesObject, IMRuleExecutionSet, IMruleExecutionSet {

	private static final long serialVersionUID = -8788664215549176361L;

	/**
	 * Holds the name, URI, description, debug info and properties that the accessors below read
	 * and write; clone replaces it with metadata.clone() so copies do not share it.
	 */
	private MRuleExecutionSetMetadata metadata = new MRuleExecutionSetMetadata();

	/**
	 * Class name of the default object filter; getDefaultObjectFilterInstance builds an instance
	 * from it on demand.
	 */
	private String defaultObjectFilter;
	/**
	 * Transient, so it is not serialized; after deserialization it is null and is rebuilt from the
	 * class name on the next call.
	 */
	private transient ObjectFilter defaultObjectFilterInstance;

	/**
	 * Linked back to this set through setExecutionSet whenever it is assigned or cloned.
	 */
	private IContextFactory contextFactory;

	private boolean cacheEnabled = true;

	// Number of distinct cache identifiers computed during compilation/optimization
	private int addonCacheCount;

	/**
	 * {@inheritDoc}
	 */
	public final void compile(final ICompilationContext ctxt) throws MRuleValidationException {

		// The recorder is obtained before any other work so that the finally block can always
		// report success or failure.
		MRuleExecutionSetManagementBean.JMXRecorder recorder = MAddonsFinder.getJmxRegistrationStrategy()
				.getJMXRecorderBuilder(getMetadata(), MAddonsFinder.isJmxAutoRegistrationActivated()).beginCompilation(getMetadata());

		// enterCompile runs before ctxt.init, and exitCompile in the finally block pairs with it
		// even when compilation fails.
		MAddonsUtils.enterCompile(ctxt, this, null);
		ctxt.init();
		ctxt.setPhase(Phase.COMPILE);

		boolean success = false;
		try {
			try {

				// An expired licence stops compilation before compileRuleSet runs.
				checkLicence();
				if (ctxt.getLog().isInfoEnabled()) {
					ctxt.getLog()
							.info(new StringBuilder("Beginning ").append(ctxt.getCompilationLevel()).append(" compilation process for RuleSet : ").append(getName()).append(
									"(URI : ").append(getUri()).append(")").toString());
				}

				// A MRuleValidationException thrown by the subclass hook passes through unwrapped;
				// only the runtime exceptions below are converted.
				this.compileRuleSet(ctxt);

				// Runs after the hook so the identifiers cover every addon that compilation
				// registered in the context.
				computeCacheNeeds(ctxt);
			} catch (MRuleInternalRuntimeException e) {
				// Unexpected runtime failures are reported as validation failures with the
				// MRE_UNEXPECTED_TECHNICAL message, keeping the cause.
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e);
			} catch (RuntimeException e) {
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e);
			}

			// Reached only when no exception escaped, so the finally block reports failure in
			// every other case.
			success = true;
		} finally {
			if (ctxt.getLog().isInfoEnabled()) {
				ctxt.getLog().info(
						new StringBuilder("Ending compilation process for RuleSet : ").append(getName()).append("(URI : ").append(getUri()).append("). Status : ")
								.append(success ? "Success." : "Error.").toString());
			}
			MAddonsUtils.exitCompile(ctxt, this, null);
			if (success) {
				recorder.success();
			} else {
				recorder.failure();
			}
		}
	}

	/**
	 * Subclass hook that does the actual compilation of the rule set's content.
	 */
	protected abstract void compileRuleSet(ICompilationContext ctxt) throws MRuleValidationException;

	/**
	 * {@inheritDoc}
	 */
	public final void optimize(final ICompilationContext ctxt) throws MRuleValidationException {

		// Unlike compile, this calls neither ctxt.init nor enterCompile, so the context keeps the
		// state left by compilation; runtime exceptions also propagate here without being wrapped.
		MRuleExecutionSetManagementBean.JMXRecorder recorder = MAddonsFinder.getJmxRegistrationStrategy()
				.getJMXRecorderBuilder(getMetadata(), MAddonsFinder.isJmxAutoRegistrationActivated()).beginOptimization(getMetadata());

		ctxt.setPhase(Phase.OPTIMIZE);

		boolean success = false;

		try {
			if (ctxt.getLog().isInfoEnabled()) {
				ctxt.getLog().info(
						new StringBuilder("Beginning optimization process for RuleSet : ").append(getName()).append("(URI : ").append(getUri()).append(")").toString());
			}

			this.optimizeRuleSet(ctxt);

			// Counts again because optimization may change which addons exist or need a cache
			// identifier.
			computeCacheNeeds(ctxt);

			success = true;
		} finally {
			if (ctxt.getLog().isInfoEnabled()) {
				ctxt.getLog().info(
						new StringBuilder("Ending optimization process for RuleSet : ").append(getName()).append("(URI : ").append(getUri()).append("). Status : ")
								.append(success ? "Success." : "Error.").toString());
			}
			if (success) {
				recorder.success();
			} else {
				recorder.failure();
			}
		}
	}

	/**
	 * Subclass hook that rewrites the compiled rule set for faster execution.
	 */
	protected abstract void optimizeRuleSet(ICompilationContext ctxt) throws MRuleValidationException;

	/**
	 * {@inheritDoc}
	 */
	public final IExecutionResult execute(final IExecutionContext ctxt) throws MExecutionException {

		MRuleExecutionSetManagementBean.JMXRecorder recorder = MAddonsFinder.getJmxRegistrationStrategy()
				.getJMXRecorderBuilder(getMetadata(), MAddonsFinder.isJmxAutoRegistrationActivated()).beginExecution(getMetadata());

		IExecutionResult result = null;
		try {
			// Debug entry runs before the compilation check, so even a rejected call shows up in
			// the trace.
			this.debugEntering(ctxt, this);

			// An uncompiled set is refused with MRE_COMPILATION_MISSING before the context is
			// initialised.
			if (!this.isCompiled()) {
				throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_COMPILATION_MISSING), this);
			}

			ctxt.init();
			result = this.executeRuleSet(ctxt);
		} catch (MRuleInternalRuntimeException e) {
			throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e);
		} catch (RuntimeException e) {
			throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_UNEXPECTED_TECHNICAL), this, e);
		} finally {
			this.debugExiting(ctxt, this, result);
			// Success is judged only by a non-null result, so a hook that returns null is recorded
			// as a failure.
			if (result == null) {
				recorder.failure();
			} else {
				recorder.success();
			}			
		}

		return result;
	}

	/**
	 * Subclass hook that fires the rules; the context has already been initialised when it runs.
	 */
	protected abstract IExecutionResult executeRuleSet(IExecutionContext ctxt) throws MExecutionException;

	/**
	 * Gives each unique addon that needs a cache identifier the next number from 0, shared by all
	 * its occurrences, and clears the identifier everywhere else. Example: unique addons A (needs
	 * one), B (does not), C (needs one) give every occurrence of A the value 0, of B null and of C
	 * 1, leaving addonCacheCount at 2.
	 */
	private void computeCacheNeeds(ICompilationContext ctxt) {
		int i = 0;
		// Reset on each call so the count from optimization replaces the one from compilation.
		addonCacheCount = 0;

		for (IAddon addon : ctxt.getAllUniqueAddons()) {
			if (addon.isInternalCacheIdentifierNeeded()) {
				for (IAddon addonallOcc : ctxt.getAddonInfo(addon).getAllOccurences()) {
					addonallOcc.setInternalCacheIdentifier(Integer.valueOf(i));
				}
				++i;
				++addonCacheCount;
			} else {
				for (IAddon addonallOcc : ctxt.getAddonInfo(addon).getAllOccurences()) {
					addonallOcc.setInternalCacheIdentifier(null);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean wasRegistered(final ICompilationContext ctxt, final IAddon parent, final AddonInfo info) {
		// Execution sets are never reported as already registered.
		return false;
	}

	/** Debug action */
	public void debugEntering(final IExecutionContext ctxt, final IAddon addon) {
		MAddonsUtils.debugEntering(ctxt, addon);
		if (ctxt.getLog().isTraceEnabled()) {
			// The input entity is dumped only at trace level because ObjOut.toString walks the
			// whole object.
			ctxt.getLog().trace(ctxt.getLogSpaces() + "Dumping input entity :\n" + ObjOut.toString(ctxt.getReadBase()));
		}
	}


	/** Debug action */
	public void debugExiting(final IExecutionContext ctxt, final IAddon addon, IExecutionResult result) {
		MAddonsUtils.debugExiting(ctxt, addon);
		if (ctxt.getLog().isTraceEnabled()) {
			StringBuilder strBuildr = new StringBuilder();
			// A null result is the same failure signal that execute uses for its recorder.
			if (result == null) {
				strBuildr.append("failure.");
			} else {
				strBuildr.append("success.\nReturned value: ").append(result.getReturnedValue());
			}

			ctxt.getLog().trace(ctxt.getLogSpaces() + "Dumping result : " + strBuildr);
			ctxt.getLog().trace(ctxt.getLogSpaces() + "Dumping output entity :\n" + ObjOut.toString(ctxt.getWriteBase()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public AbstractMRuleExecutionSet clone() {
		try {
			// super.clone copies fields shallowly, so the metadata and context factory are cloned
			// below while defaultObjectFilterInstance stays shared.
			AbstractMRuleExecutionSet clone = (AbstractMRuleExecutionSet) super.clone();
			clone.metadata = metadata.clone();
			if (contextFactory != null) {
				clone.contextFactory = contextFactory.clone();
				// Rebinds the cloned factory to the clone so it does not keep pointing at the
				// original set.
				clone.contextFactory.setExecutionSet(clone);
			}

			return clone;
		} catch (CloneNotSupportedException e) {
			// Wraps the checked clone failure in a runtime exception that names the class.
			throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", new StringBuilder("Cloning ").append(this.getClass()).append(
					" failed.").toString())), e);
		}
	}

	/** Access to the internal counter of distinct addon identifiers */
	public final int getInternalDistinctAddonCacheCount() {
		return addonCacheCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultObjectFilter() {
		return defaultObjectFilter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultObjectFilter(String defaultFilterClazz) {
		this.defaultObjectFilter = defaultFilterClazz;
		// Clears the cached instance so the next call builds one from the new class name.
		defaultObjectFilterInstance = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectFilter getDefaultObjectFilterInstance() throws MRuleInternalException {
		if (defaultObjectFilterInstance != null) {
			return defaultObjectFilterInstance;
		}
		// An empty or null class name leaves the instance null, and null is returned; a built
		// instance is cached for later calls.
		if (!StringUtils.isEmpty(defaultObjectFilter)) {
			try {
				defaultObjectFilterInstance = MBeanUtils.newInstance(defaultObjectFilter, ObjectFilter.class);
			} catch (UtilsException e) {
				throw new MRuleInternalException(e);
			}
		}

		return defaultObjectFilterInstance;
	}

	/**
	 * {@inheritDoc}
	 */
	public MRuleExecutionSetMetadata getMetadata() {
		return metadata;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUri() {
		return metadata.getUri();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUri(String uri) {
		metadata.setUri(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDebugInfo() {
		return metadata.getDebugInfo();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDebugInfo(String debugInfo) {
		metadata.setDebugInfo(debugInfo);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return metadata.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String name) {
		metadata.setName(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return metadata.getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDescription(String description) {
		metadata.setDescription(description);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(Object key) {
		return metadata.getProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperty(Object key, Object value) {
		metadata.setProperty(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeProperty(Object key) {
		metadata.removeProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<Object, Object> getProperties() {
		return metadata.getProperties();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasProperty(Object key) {
		return metadata.hasProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasProperties() {
		return metadata.hasProperties();
	}

	/**
	 * {@inheritDoc}
	 */
	public IContextFactory getContextFactory() {
		return contextFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setContextFactory(IContextFactory contextFactory) {
		this.contextFactory = contextFactory;
		// The factory must be non-null because it is told at once which set owns it.
		this.contextFactory.setExecutionSet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setInternalCacheIdentifier(Integer internalIdentifier) {
		// Cannot have internal identifier
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getInternalCacheIdentifier() {
		// Cannot have internal identifier
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCacheUsed() {
		// Default value - subclasses may override that
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetCachedData(IExecutionContext ctxt) {
		// Default nothing to do - subclasses may override that
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInternalCacheIdentifierNeeded() {
		// Default value - subclasses may override that
		return false;
	}

	/**
	 * Must appear in the module field of the licence.
	 */
	private static final String __MODULE_NAME = "BRE";
	/**
	 * Must equal the version field of the licence.
	 */
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry time in epoch milliseconds; 0 means the licence never expires.
	 */
	private static long __LICENCE_ENDS = 0L;

	// Verifies the licence signature, version, module and expiry date
	static {
		// Any failure here aborts class initialisation, so no execution set class can be used
		// without a valid licence.
		try {
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			// The embedded public key is decoded from Base64 into an X.509 key spec for RSA.
			byte[] pubKeyBytes = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray());
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubKeyBytes);
			PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);

			rsaCipher.init(Cipher.DECRYPT_MODE, pubKey);
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// Decrypting LC2 with the public key must give exactly the SHA-256 digest of LC1's
			// UTF-8 bytes, which proves LC1 was signed by the holder of the matching private key.
			byte[] decryptLicence = rsaCipher.doFinal(LicenceHelper.LC2);
			byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

			if (!Arrays.equals(decryptLicence, digest)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// LC1 is split on '|'; field 1 holds the version, field 2 the module list and field 4
			// the expiry in milliseconds.
			String[] lc = LicenceHelper.LC1.split("\\|");

			// A blank expiry field keeps the default of 0, meaning no expiry.
			if (!"".equals(lc[4].trim())) {
				__LICENCE_ENDS = Long.parseLong(lc[4]);
			}

			if (!__LICENCE_VERSION.equals(lc[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc[1]));
			}

			// The module field must contain the module name, optionally bordered by semicolons.
			if (!lc[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// An already expired licence fails at load time, not only at the first compile.
			checkLicence();
			LicenceHelper.printLicence(lc);
		} catch (LicenceException e) {
			// Licence errors are rethrown as they are, while any other failure, such as a crypto
			// or parsing error, becomes an invalid-licence error.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private static void checkLicence() {
		// Compares the current time in milliseconds with the stored expiry; a value of 0 or below
		// disables the check.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
