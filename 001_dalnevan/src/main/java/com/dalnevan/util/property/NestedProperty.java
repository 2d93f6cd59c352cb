/*
 * Evaluates a dotted chain of properties such as a.b.c. Each property but the last is read against
 * the current source, and its result becomes the source for the next; the last property performs
 * the actual get, set or type query. The current argument is cleared for the intermediate steps
 * and restored before the last one, so an argument set by an enclosing property applies only to
 * the final step. Type queries walk the chain with findLastIndex, falling back to declared types
 * where values are null, while isReadable and isWriteable walk by types alone. Loading the class
 * runs the licence check.
 */
package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Property with zero or more sub properties. When accessed, call each sub
 * property with result of previous property and return last result or
 * <code>null</code> if one of sub property returned null. This is a
 * aggregator/collector of properties. The first parameter of get/set returned
 * value is null (first value chained).
 * 
 */
public class NestedProperty extends AbstractProperty {
	/**
	 * Log.
	 */
	private static final Log log = LogFactory
			.getLog(NestedProperty.class.getName());

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -7872211957508208751L;

	/**
	 * Collection of sub properties.
	 */
	private final List<? extends IProperty> properties;

	/**
	 * Immutable properties list.
	 */
	private final List<? extends IProperty> unmodifiableProperties;

	// LICENCE :
	/**
	 * Expiry date of licence (timestamp or <code>0</code> for unlimited
	 * duration).
	 */
	private static long licenceExpiry9 = 0;
	static {
		// Licence check run when the class is initialised; any failure propagates as a
		// LicenceException and stops the class from initialising.
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c
					.init(
							Cipher.DECRYPT_MODE,
							KeyFactory.getInstance("RSA")
									.generatePublic(
											new X509EncodedKeySpec(
													Base64
															.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
																			.toCharArray()))));

			String licence = new String(c.doFinal(LicenceHelper.LC2));
			if (!licence.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_INVALID));
			}
			// Get expiry date.
			int index = 0;
			// The expiry is the number after the last "###"; 0 means unlimited.
			if ((index = licence.lastIndexOf("###")) >= 0) {
				licenceExpiry9 = Long.parseLong(licence.substring(index + 3));
			}
			// Check version.
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1
					.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_VERSION));
			}
			if ((licenceExpiry9 > 0)
					&& (System.currentTimeMillis() > licenceExpiry9)) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(licence);
		}
		catch (LicenceException le) {
			// Rethrown unchanged to keep the specific version or expiry message.
			throw le;
		}
		catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}
	}

	// END LICENCE.

	/**
	 * Constructor.
	 */
	public NestedProperty(final List<? extends IProperty> aProperties) {
		// A copy, so later changes to the caller's list do not alter the chain. The list must hold
		// at least one property, because every method ends at index size() - 1.
		properties = new ArrayList<IProperty>(aProperties);
		// A read-only view over the copy, handed out by getProperties.
		unmodifiableProperties = Collections.unmodifiableList(properties);
	}

	@Override
	public Object get(final IPropertySource source, final boolean instantiateAll)
			throws UtilsException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Accessing NestedProperty " + this
						+ "with instantiateAll flag: " + instantiateAll + '.');
			}

			// The outer state push restores the caller's current source after the walk has moved
			// it along the chain.
			source.pushState();

			try {
				source.pushArgState();
				// For inner call : arg is finally the last source's argument
				source.setCurArg(null);

				int i = 0;
				// Stops before the last property; for a one-property chain the loop does nothing
				// and the call goes straight to that property.
				for (; i < properties.size() - 1; i++) {
					final Object currentSrc = source.getCurSource();
					// A null link ends the chain: null for a lenient read, an error when
					// instantiateAll requires every link. E.g. for a.b.c with a null value of b,
					// get returns null.
					if (currentSrc == null) {
						if (instantiateAll) {
							throw new PropertyException(new MessageInfo(
									Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
									toString(), source.getBaseSourceType()));
						}
						else {
							return null;
						}
					}

					// Intermediate reads pass instantiateAll on, so sub-properties may create
					// missing objects along the way.
					source.setCurSource(properties.get(i).get(source,
							instantiateAll));
				}
			}
			finally {
				// The argument state is popped before the last property so it sees the caller's
				// original argument.
				source.popArgState();
			}
			return properties.get(properties.size() - 1).get(source,
					instantiateAll);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Object set(final IPropertySource source, final Object aValue,
			final boolean instantiateAll) throws UtilsException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Setting NestedProperty " + this
						+ "with instantiateAll flag: " + instantiateAll + '.');
			}

			source.pushState();

			try {
				source.pushArgState();
				// For inner call : arg is finally the last source's argument
				source.setCurArg(null);

				int i = 0;
				for (; i < properties.size() - 1; i++) {
					final Object currentSrc = source.getCurSource();
					// Setting needs every intermediate object, so a null link is always an error,
					// whatever instantiateAll is.
					if (currentSrc == null) {
						throw new PropertyException(new MessageInfo(
								Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
								toString(), source.getBaseSourceType()));
					}

					final Object target = properties.get(i).get(source,
							instantiateAll);
					if (target != null) {
						source.setCurSource(target);
					}
					else {
						throw new PropertyException(new MessageInfo(
								Messages.MRU_ERROR_ON_PROPERTY_ACCESS,
								toString(), source.getBaseSourceType()));
					}
				}
			}
			finally {
				source.popArgState();
			}

			// The last property's set result is returned as it is.
			return properties.get(properties.size() - 1).set(source, aValue,
					instantiateAll);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		try {
			source.pushState();

			// findLastIndex moves the source along the chain; the pushState above undoes that
			// afterwards.
			final int i = findLastIndex(source);
			return i == -1 ? null : properties.get(i).getType(source);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			final int i = findLastIndex(source);
			return i == -1 ? null : properties.get(i).getGenericTypes(source);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			final int i = findLastIndex(source);
			return i == -1 ? null : properties.get(i)
					.getGenericCollectionType(source);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			final int i = findLastIndex(source);
			return i == -1 ? null : properties.get(i)
					.getGenericMapKeyType(source);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			final int i = findLastIndex(source);
			return i == -1 ? null : properties.get(i)
					.getGenericMapValueType(source);
		}
		finally {
			source.popState();
		}
	}

	/**
	 * Walks the source through all properties but the last one and returns
	 * the last property's index, or <code>-1</code> when the source type
	 * becomes unknown.
	 */
	private int findLastIndex(final IPropertySource source)
			throws UtilsException {
		// Does not save the current source itself, so callers must wrap it in pushState and
		// popState. Returns size() - 1 when the walk completes.
		try {
			source.pushArgState();
			// For inner call : arg is finally the last source's argument
			source.setCurArg(null);

			int i = 0;
			for (; i < properties.size() - 1; i++) {
				// With an unknown type nothing further can be inferred, hence -1, which the
				// callers turn into null.
				if (source.getCurSourceType() == null) {
					return -1;
				}

				final Object target = properties.get(i).get(source);
				if (target != null) {
					source.setCurSource(target);
				}
				else {
					// With no value, the walk continues on the declared type alone, so types can
					// still be reported through null intermediate objects.
					source.setCurSourceType(properties.get(i).getType(source));
				}
			}
			return i;
		}
		finally {
			source.popArgState();
		}
	}

	@Override
	public boolean isReadable(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			try {
				source.pushArgState();
				// For inner call : arg is finally the last source's argument
				source.setCurArg(null);

				int i = 0;
				// Walks by declared type only, reading no values, so it can answer before any
				// objects exist.
				for (; i < properties.size() - 1; i++) {
					if (!properties.get(i).isReadable(source)) {
						return false;
					}

					source.setCurSourceType(properties.get(i).getType(source));
				}
			}
			finally {
				source.popArgState();
			}

			return properties.get(properties.size() - 1).isReadable(source);
		}
		finally {
			source.popState();
		}
	}

	@Override
	public boolean isWriteable(final IPropertySource source)
			throws UtilsException {
		try {
			source.pushState();

			try {
				source.pushArgState();
				// For inner call : arg is finally the last source's argument
				source.setCurArg(null);

				int i = 0;
				for (; i < properties.size() - 1; i++) {
					// Intermediate steps only need to be readable, since set merely reads them to
					// reach the last object; only the final property must be writeable.
					if (!properties.get(i).isReadable(source)) {
						return false;
					}

					source.setCurSourceType(properties.get(i).getType(source));
				}
			}
			finally {
				source.popArgState();
			}

			return properties.get(properties.size() - 1).isWriteable(source);
		}
		finally {
			source.popState();
		}
	}

	/**
	 * Getter for the list of properties.
	 */
	public List<? extends IProperty> getProperties() {
		return unmodifiableProperties;
	}

	@Override
	public String toString() {
		// Joins the sub-properties with '.'; e.g. a, b(x) and c give "a.b(x).c".
		final StringBuilder strBuilder = new StringBuilder();
		for (final IProperty property : properties) {
			if (strBuilder.length() > 0) {
				strBuilder.append('.');
			}
			strBuilder.append(property);
		}
		return strBuilder.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		else if ((obj != null) && this.getClass().equals(obj.getClass())) {
			final NestedProperty other = (NestedProperty) obj;
			// equals and hashCode both depend on the property list alone, which keeps them
			// consistent.
			return MBeanUtils.eq(properties, other.properties);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(properties);
	}
}
