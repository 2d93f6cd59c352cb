package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertySource;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Abstract optimizer that provides recursive optimization.
 */
public abstract class AbstractRecursiveOptimizer extends AbstractOptimizer {

	// Licence embedded code.
	// ---------- Licence check ----------
	private static final String __MODULE_NAME = "BRE";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS; // time in millis

	static {
		// Runs after AbstractOptimizer's static block, since the superclass is initialized first.
		// A throw here fails class initialization.
		try {
			Cipher ciph = Cipher.getInstance("RSA/ECB/PKCS1Padding");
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

			if (!AbstractRecursiveOptimizer.__LICENCE_VERSION.equals(arr[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, arr[1]));
			}

			if (!arr[2].matches(
					".*\\;?" + AbstractRecursiveOptimizer.__MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, AbstractRecursiveOptimizer.__MODULE_NAME));
			}

			AbstractRecursiveOptimizer.checkLicence();

			LicenceHelper.printLicence(arr);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/** CTOR */
	public AbstractRecursiveOptimizer() {
		super();
	}

	@Override
	protected void pOptimize(ICompilationContext ctxt, IAddon addon) throws MRuleValidationException {
		// The root has no parent and no parent property. Any replacement returned for the root
		// itself is dropped; only its descendants can be swapped.
		this.pOptimizeRecursively(ctxt, null, null, addon);
	}

	/**
	 * Apply this optimizer recursively on addon's properties.
	 *
	 * @param ctxt Compilation context.
	 * @param parent The parent of the addon (can be <code>null</code> for root addon).
	 * @param parentProp The property info that links addon to its parent (or <code>null</code> if no
	 *        parent).
	 * @param addon The child to recurse.
	 * @return An addon that replace passed one. Passed object can be returned if no optimization is
	 *         needed.
	 * @throws MRuleValidationException UnExpectedError
	 */
	protected IAddon pOptimizeRecursively(ICompilationContext ctxt, IAddon parent, PersistantPropertyInfo parentProp, IAddon addon) throws MRuleValidationException {
		try {
			IAddon intermediate;

			if (addon == null) {
				return addon;
			}

			// A non-null result from doBeforeChildren replaces the addon and skips both its
			// children and doAfterChildren.
			if ((intermediate = this.doBeforeChildren(ctxt, parent, parentProp, addon)) != null) {
				return intermediate;
			}

			// Only persistent properties are walked. Each is compiled from its property
			// description and read on this addon.
			for (PersistantPropertyInfo child : MAddonsUtils.getPersistantProperties(addon.getClass()).getProperties()) {
				IProperty prop = ConfigDiscovery.getPropertyCompiler().compile(child.getProperty());
				Object propval = prop.get(new PropertySource(addon));

				if (propval == null) {
					continue;
				}

				// Dispatch uses the runtime class of the value, not the declared property type.
				// Values that are neither addons, collections nor maps are left alone.
				Class<?> childClass = propval.getClass();

				// recurse optimisable elements only.
				if (IAddon.class.isAssignableFrom(childClass)) {
					IAddon iaddon = this.pOptimizeRecursively(ctxt, addon, child, (IAddon) propval);

					// If same object pointer is returned, property is not updated.
					if (iaddon != propval) {
						// Writing only when a different instance comes back avoids setter calls
						// for unchanged children.
						prop.set(new PropertySource(addon), iaddon);
					}
				} else if (Collection.class.isAssignableFrom(childClass)) {
					// Collections and maps are updated in place, so the property itself is never
					// set for them.
					this.pOptimizeInCollection(ctxt, addon, child, (Collection<Object>) propval);
				} else if (Map.class.isAssignableFrom(childClass)) {
					this.pOptimizeInMap(ctxt, addon, child, (Map<Object, Object>) propval);
				}
			}

			// A null result from doAfterChildren keeps this addon, whose children may already have
			// been replaced.
			if ((intermediate = this.doAfterChildren(ctxt, parent, parentProp, addon)) == null) {
				return addon;
			}

			return intermediate;
		} catch (UtilsException e) {
			// Failures while compiling, reading or writing a property surface as validation
			// errors.
			throw new MRuleValidationException(e);
		}
	}

	/**
	 * Called before optimizing any children of an addon.
	 *
	 * @param ctxt Compilation context.
	 * @param parent The parent addon (<code>null</code> for root addon).
	 * @param parentProp The property info that located current addon.
	 * @param addon The addon to optimize.
	 * @return An addon that replaces input as result of computation, in which case no recursion on
	 *         children is made. If null is returned, the original is kept and its children are optimized.
	 * @throws MRuleValidationException UnExpectedError
	 */
	protected abstract IAddon doBeforeChildren(ICompilationContext ctxt, IAddon parent, PersistantPropertyInfo parentProp, IAddon addon) throws MRuleValidationException;

	/**
	 * Called after optimizing all children of an addon.
	 *
	 * @param ctxt Compilation context.
	 * @param parent The parent addon (<code>null</code> for root addon).
	 * @param parentProp The property info that located current addon.
	 * @param addon The addon to optimize.
	 * @return An addon that replaces input as result of computation. Original is considered
	 *         fine if null is returned.
	 * @throws MRuleValidationException UnExpectedError
	 */
	protected abstract IAddon doAfterChildren(ICompilationContext ctxt, IAddon parent, PersistantPropertyInfo parentProp, IAddon addon) throws MRuleValidationException;

	/** {@link #pOptimizeRecursively(ICompilationContext, IAddon, PersistantPropertyInfo, IAddon)} on collection elements; null elements are dropped. */
	protected void pOptimizeInCollection(ICompilationContext ctxt, IAddon parent, PersistantPropertyInfo parentProp, Collection<Object> xChildren)
			throws MRuleValidationException {

		// The snapshot lets the loop refill the same collection. xChildren must therefore be
		// mutable; list order is kept.
		Collection<Object> children = new ArrayList<>(xChildren);
		xChildren.clear();

		for (Object obj : children) {
			// Null elements are not re-added, so the collection shrinks by their count.
			if (obj == null) {
				continue;
			}

			if (IAddon.class.isAssignableFrom(obj.getClass())) {
				// Elements keep the owning addon as parent and the collection's property as
				// parentProp.
				xChildren.add(this.pOptimizeRecursively(ctxt, parent, parentProp, (IAddon) obj));
			} else if (Collection.class.isAssignableFrom(obj.getClass())) {
				this.pOptimizeInCollection(ctxt, parent, parentProp, (Collection<Object>) obj);
				xChildren.add(obj);
			} else if (Map.class.isAssignableFrom(obj.getClass())) {
				this.pOptimizeInMap(ctxt, parent, parentProp, (Map<Object, Object>) obj);
				xChildren.add(obj);
			} else {
				xChildren.add(obj);
			}
		}
	}

	/** {@link #pOptimizeRecursively(ICompilationContext, IAddon, PersistantPropertyInfo, IAddon)} on map values. */
	protected void pOptimizeInMap(ICompilationContext ctxt, IAddon parent, PersistantPropertyInfo parentProp, Map<Object, Object> children) throws MRuleValidationException {
		// Only values are optimized; keys are never touched. Null values stay in the map, unlike
		// null collection elements.
		for (Map.Entry<Object, Object> entry : children.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}

			if (IAddon.class.isAssignableFrom(value.getClass())) {
				entry.setValue(this.pOptimizeRecursively(ctxt, parent, parentProp, (IAddon) value));
			} else if (Collection.class.isAssignableFrom(value.getClass())) {
				this.pOptimizeInCollection(ctxt, parent, parentProp, (Collection<Object>) value);
			} else if (Map.class.isAssignableFrom(value.getClass())) {
				this.pOptimizeInMap(ctxt, parent, parentProp, (Map<Object, Object>) value);
			}
		}
	}

	/**
	 * Called only from the static block, so expiry is checked once, at load. A value of 0 means no
	 * expiry.
	 */
	private static void checkLicence() {
		// Expiration :
		if (AbstractRecursiveOptimizer.__LICENCE_ENDS > 0) {
			if (System.currentTimeMillis() > AbstractRecursiveOptimizer.__LICENCE_ENDS) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
		}
	}
}
