/*
 * Wraps an IMRuleExecutionSet and forwards every interface call to it, so behaviour can be layered
 * on a rule set without copying its contents. Each delegating method reads the wrapped field at
 * call time, so a replacement via setWrapped takes effect for all later calls. A null target fails
 * only at the first delegated call. The ValueReturning and ICallableRepository methods forward
 * only when the wrapped object implements those interfaces; otherwise they return null or false.
 * Loading the class runs a licence check that throws, which stops the class from initialising when
 * the check fails.
 */
package com.dalnevan.mrules.set;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.callable.ICallableRepository;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.rules.ObjectFilter;

/**
 * Wrapper to enable "enhancement" on a rule set.
 */
@SuppressWarnings("deprecation")
public class MRuleExecutionSetWrapper implements ICallableRepository, IExecutable.ValueReturning, IMRuleExecutionSet, IMruleExecutionSet {
	
	// tag::fields[]
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped rule set
	 */
	private IMRuleExecutionSet wrapped;

	// tag::license[]
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry instant in epoch milliseconds, read from the licence; it stays 0 when that field is
	 * blank, and checkLicence treats 0 as "never expires".
	 */
	private static long __LICENCE_ENDS = 0;

	static {
		// Any unexpected failure (unknown algorithm, bad key, too few licence fields, non-numeric
		// expiry) is turned into an invalid-licence error at the last catch. LicenceException is
		// rethrown as is. Because it is thrown from a static initializer, the JVM reports it as a
		// class initialisation error.
		try {
			// RSA decryption with the embedded public key recovers what was encrypted with the
			// matching private key. That result is compared with a digest below.
			Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray())));
			dec.init(Cipher.DECRYPT_MODE, key);
			// LC2 must decrypt to exactly the SHA-256 digest of LC1's UTF-8 bytes. Any change to
			// LC1 alters the digest and fails this comparison.
			if (!Arrays.equals(dec.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 fields are separated by '|'. Index 1 is checked as the version, 2 as the module
			// list and 4 as the expiry, so fewer than five fields throws
			// ArrayIndexOutOfBoundsException and the licence is reported invalid.
			String[] licence = LicenceHelper.LC1.split("\\|");
			if (!licence[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licence[4]);
			}
			// The version must equal "2" exactly. For example, "2.0" is rejected with its value in
			// the message.
			if (!__LICENCE_VERSION.equals(licence[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
			}
			// Passes when the module field contains "BRE" anywhere, e.g. "CORE;BRE;X".
			if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			// Expiry is checked only after the digest, version and module checks succeed, and only
			// once at class load. A running JVM keeps working past the end date.
			checkLicence();
			LicenceHelper.printLicence(licence);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	// end::license[]
	// end::fields[]

	// -------------------------------------------------------------------
	/**
	 * Have the provided rule set to be wrapped.
	 *
	 * @param wrapped
	 *            the set to wrap
	 */
	// tag::constructor[]
	public MRuleExecutionSetWrapper(IMRuleExecutionSet wrapped) {
		// No null check is made; a null target surfaces as a NullPointerException on the first
		// delegated call.
		this.wrapped = wrapped;
	}
	// end::constructor[]

	// -------------------------------------------------------------------
	// Getters & Setters/

	/**
	 * @return the undelying rule set.
	 */
	public IMRuleExecutionSet getWrapped() {
		return wrapped;
	}

	/**
	 * Set the set to wrap.
	 *
	 * @param wrapped
	 *            the set to set
	 */
	public void setWrapped(IMRuleExecutionSet wrapped) {
		// This also changes hashCode and equals, so swapping the target of a wrapper held in a
		// hash-based collection makes it unfindable there.
		this.wrapped = wrapped;
	}

	// -------------------------------------------------------------------
	// Delegations./

	@Override
	public void compile(ICompilationContext ctxt) throws MRuleValidationException {
		wrapped.compile(ctxt);
	}

	@Override
	public IExecutionResult execute(IExecutionContext ctxt) throws MExecutionException {
		return wrapped.execute(ctxt);
	}

	@Override
	public void removeProperty(Object key) {
		wrapped.removeProperty(key);
	}

	@Override
	public boolean hasProperty(Object key) {
		return wrapped.hasProperty(key);
	}

	@Override
	public boolean hasProperties() {
		return wrapped.hasProperties();
	}

	@Override
	public Map<Object, Object> getProperties() {
		return wrapped.getProperties();
	}

	@Override
	public String getImplementationId() {
		return wrapped.getImplementationId();
	}

	@Override
	public void optimize(ICompilationContext ctxt) throws MRuleValidationException {
		wrapped.optimize(ctxt);
	}

	@Override
	public void setInternalCacheIdentifier(Integer internalIdentifier) {
		wrapped.setInternalCacheIdentifier(internalIdentifier);
	}

	@Override
	public Integer getInternalCacheIdentifier() {
		return wrapped.getInternalCacheIdentifier();
	}

	@Override
	public boolean isInternalCacheIdentifierNeeded() {
		return wrapped.isInternalCacheIdentifierNeeded();
	}

	@Override
	public boolean isCacheUsed() {
		return wrapped.isCacheUsed();
	}

	@Override
	public void resetCachedData(IExecutionContext ctxt) {
		wrapped.resetCachedData(ctxt);
	}

	@Override
	public boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo info) throws MRuleValidationException {
		return wrapped.wasRegistered(ctxt, parent, info);
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		wrapped.toString(outer);
	}

	@Override
	public String getName() {
		return wrapped.getName();
	}

	@Override
	public void setName(String name) {
		wrapped.setName(name);
	}

	@Override
	public String getDescription() {
		return wrapped.getDescription();
	}

	@Override
	public void setDescription(String description) {
		wrapped.setDescription(description);
	}

	@Override
	public String getDebugInfo() {
		return wrapped.getDebugInfo();
	}

	@Override
	public void setDebugInfo(String debugInfo) {
		wrapped.setDebugInfo(debugInfo);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getProperty(Object key) {
		return wrapped.getProperty(key);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void setProperty(Object key, Object value) {
		wrapped.setProperty(key, value);
	}

	@Override
	public String getDefaultObjectFilter() {
		return wrapped.getDefaultObjectFilter();
	}

	@Override
	public List<? extends IExecutable> getRules() {
		return wrapped.getRules();
	}

	@Override
	public void setDefaultObjectFilter(String defaultObjectFilter) {
		wrapped.setDefaultObjectFilter(defaultObjectFilter);
	}

	@Override
	public boolean isCompiled() {
		return wrapped.isCompiled();
	}

	@Override
	public boolean isCacheEnabled() {
		return wrapped.isCacheEnabled();
	}

	@Override
	public void setCacheEnabled(boolean cacheEnabled) {
		wrapped.setCacheEnabled(cacheEnabled);
	}

	@Override
	public ObjectFilter getDefaultObjectFilterInstance() throws MRuleInternalException {
		return wrapped.getDefaultObjectFilterInstance();
	}

	@Override
	public MRuleExecutionSetMetadata getMetadata() {
		return wrapped.getMetadata();
	}

	@Override
	public String getUri() {
		return wrapped.getUri();
	}

	@Override
	public void setUri(String uri) {
		wrapped.setUri(uri);
	}

	@Override
	public IContextFactory getContextFactory() {
		return wrapped.getContextFactory();
	}

	@Override
	public void setContextFactory(IContextFactory contextFactory) {
		wrapped.setContextFactory(contextFactory);
	}

	@Override
	public int getInternalDistinctAddonCacheCount() {
		return wrapped.getInternalDistinctAddonCacheCount();
	}

	@Override
	public MBeanUtils.ImportHolder getImports() {
		return wrapped.getImports();
	}

	@Override
	public MBeanUtils.ImportHolder generateImports() {
		return wrapped.generateImports();
	}

	@Override
	public IMRuleExecutionSet clone() {
		try {
			// Object.clone makes a shallow copy: the clone shares the same wrapped instance, so
			// changes made through either wrapper's delegating setters are seen by both. A refused
			// copy is rethrown unchecked.
			return (IMRuleExecutionSet) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + getClass() + " failed.")), e);
		}
	}

	// -------------------------------------------------------------------
	// Object./

	/**
	 * {@inheritDoc}
	 */
	// tag::hashCode[]
	@Override
	public int hashCode() {
		// Delegates to the target so that it stays consistent with equals, which compares targets.
		return wrapped.hashCode();
	}
	// end::hashCode[]

	/**
	 * {@inheritDoc}
	 */
	// tag::equals[]
	@Override
	public boolean equals(Object obj) {
		// Only another wrapper can match, by comparing targets. A bare rule set is never equal to
		// a wrapper around it.
		if (obj instanceof MRuleExecutionSetWrapper)
			return wrapped.equals(((MRuleExecutionSetWrapper) obj).wrapped);
		else
			return false;
	}
	// end::equals[]

	/**
	 * {@inheritDoc}
	 */
	// tag::toString[]
	@Override
	public String toString() {
		return wrapped.toString();
	}
	// end::toString[]

	// -------------------------------------------------------------------
	// ValueReturning./

	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
		// Returns a null cost when the target cannot return a value, so callers must handle null.
		if (wrapped instanceof IExecutable.ValueReturning)
			return ((IExecutable.ValueReturning) wrapped).getEstimatedReadCost(ctxt);
		else
			return null;
	}

	// -------------------------------------------------------------------
	// Callable./

	@Override
	public boolean validate(String name) {
		// Answers false for any name when the target is not a callable repository.
		return (wrapped instanceof ICallableRepository) ? ((ICallableRepository) wrapped).validate(name) : false;
	}

	@Override
	public IExecutionResult call(String name, IExecutionContext ctxt) throws MExecutionException {
		// Yields a null result rather than failing when the target cannot be called by name.
		return (wrapped instanceof ICallableRepository) ? ((ICallableRepository) wrapped).call(name, ctxt) : null;
	}

	@Override
	public CostInfo getEstimatedReadCost(String name, ICompilationContext ctxt) throws MRuleValidationException {
		return (wrapped instanceof ICallableRepository) ? ((ICallableRepository) wrapped).getEstimatedReadCost(name, ctxt) : null;
	}

	// tag::licCheck[]
	private static void checkLicence() {
		// Strictly after the end instant. A stored 0 or a negative value never expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	// end::licCheck[]

}
