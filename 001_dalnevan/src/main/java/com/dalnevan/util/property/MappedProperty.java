/*
 * Reads and writes one entry of a map reached through a sub-property. The entry's key comes from a
 * second property, evaluated against the base source. get and set first resolve the key and then
 * take one of two paths. Either they work on the map the sub-property returns, creating the map
 * and missing entries when instantiateAll is set. Or, when the sub-property is not readable as a
 * plain value, they pass the key to it as the current argument and delegate. Type queries look at
 * an existing entry, then a TypedMap's declared types, then the sub-property's generic value type.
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
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Property with specific mapped key to set/get value from mapped property. Acts
 * like {@link Map#get} or {@link Map#put} on this inner {@link Map}.
 * 
 */
public class MappedProperty extends AbstractProperty {
	/**
	 * Log.
	 */
	private static final Log log = LogFactory
			.getLog(MappedProperty.class.getName());

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -7872211957508208751L;

	/**
	 * Sub-property.
	 */
	private final IProperty property;

	/**
	 * Key retrieved from argument.
	 */
	private final IProperty key;

	// LICENCE :
	/**
	 * Expiry date of licence (timestamp or <code>0</code> for unlimited
	 * duration).
	 */
	private static long licenceExpiry7 = 0;
	static {
		// Runs once when the class is initialised: decrypts LicenceHelper.LC2 with the embedded
		// RSA public key and checks the text against LC1. A static initialiser can only throw
		// unchecked exceptions, so any failure here surfaces as ExceptionInInitializerError and
		// the class cannot be used.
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
			// The expiry is the number after the last "###"; with no marker licenceExpiry7 stays
			// 0, meaning no limit. A non-numeric tail makes parseLong fail, and the generic catch
			// below reports it as an invalid licence.
			if ((index = licence.lastIndexOf("###")) >= 0) {
				licenceExpiry7 = Long.parseLong(licence.substring(index + 3));
			}
			// Check version.
			if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1
					.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
				// Reached when the text between the first and last '|' of LC1 is not "1.x"; for a
				// value shaped like "A|1.x|B" the check passes.
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_VERSION));
			}
			// The expiry is compared with the current time in milliseconds; a value of 0 skips the
			// comparison.
			if ((licenceExpiry7 > 0)
					&& (System.currentTimeMillis() > licenceExpiry7)) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(licence);
		}
		catch (LicenceException le) {
			// Rethrown unchanged so the specific version or expiry message is not replaced by the
			// generic invalid-licence one.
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
	public MappedProperty(final IProperty aProperty, final IProperty aKey) {
		// Neither argument is checked for null, yet both are dereferenced on every access.
		property = aProperty;
		key = aKey;
	}

	@Override
	public Object get(final IPropertySource source, final boolean instantiateAll)
			throws UtilsException {
		// With no current object there is nothing to read a map from. A lenient read gives null,
		// but instantiateAll, which asks for the whole path to be built, gets an error.
		if (source.getCurSource() == null) {
			if (log.isDebugEnabled()) {
				log.debug("Accessing MappedProperty " + this
						+ " on null value.");
			}
			if (instantiateAll) {
				throw new PropertyException(new MessageInfo(
						Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(),
						source.getCurSourceType()));
			}
			return null;
		}
		else if (log.isDebugEnabled()) {
			log.debug("Accessing MappedProperty " + this + '.');
		}

		try {
			// The key is resolved first; resolveKey restores the source state, so the sub-property
			// below still sees the current source.
			Object curKey = resolveKey(source);

			Object curValue;

			// A readable sub-property yields the map itself. Otherwise the sub-property is read as
			// a keyed accessor, with curKey as its argument.
			if (property.isReadable(source)) {
				Map<Object, Object> map = (Map<Object, Object>) property.get(
						source, instantiateAll);
				// Lenient reads stop at a missing map; with instantiateAll a new map is built and
				// stored back through the sub-property.
				if (map == null) {
					if (!instantiateAll) {
						return null;
					}
					map = createMap(source);
				}

				curValue = map.get(curKey);

				// Missing entries are created only under instantiateAll. For a TypedMap the class
				// is looked up by the key's string form, falling back to the map's default type;
				// e.g. key 7 looks up the type registered for "7".
				if ((curValue == null) && instantiateAll) {
					// Construit nouvelle instance.
					Class<?> clazz;
					if (map instanceof TypedMap) {
						clazz = ((TypedMap<Object, Object>) map)
								.getType(curKey.toString());
						if (clazz == null) {
							clazz = ((TypedMap<Object, Object>) map)
									.getDefaultType();
						}
					}
					else {
						clazz = property.getGenericMapValueType(source);
					}
					curValue = MBeanUtils.advancedNewInstance(clazz);
					// The new instance is stored so later reads return the same object.
					map.put(curKey, curValue);
				}
			}
			else {
				try {
					// The argument state is saved and restored in finally, so the key does not
					// leak into the caller's argument even if the sub-property throws.
					source.pushArgState();
					source.setCurArg(curKey);
					curValue = property.get(source, false);
				}
				finally {
					source.popArgState();
				}
			}

			return curValue;
		}
		catch (ClassCastException cce) {
			// A ClassCastException, such as a sub-property value that is not a Map, is reported as
			// a property access error naming the current source's class.
			throw new PropertyException(new MessageInfo(
					Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source
							.getCurSource().getClass().getName()), cce);
		}
	}

	@Override
	public Object set(final IPropertySource source, Object aValue,
			final boolean instantiateAll) throws UtilsException {
		// Unlike get, setting fails on a null current source whatever instantiateAll is.
		if (source.getCurSource() == null) {
			if (log.isDebugEnabled()) {
				log.debug("Setting MappedProperty " + this
						+ " on null value.");
			}
			throw new PropertyException(new MessageInfo(
					Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source
							.getCurSourceType()));
		}

		if (log.isDebugEnabled()) {
			log.debug("Setting MappedProperty "
					+ this
					+ " - Value ("
					+ (aValue == null ? "null" : aValue
							.getClass()) + "): " + aValue + '.');
		}

		try {
			Object curKey = resolveKey(source);

			if (property.isReadable(source)) {
				Map<Object, Object> map = (Map<Object, Object>) property.get(
						source, instantiateAll);
				// The map is created whatever instantiateAll is, because the value needs somewhere
				// to go.
				if (map == null) {
					map = createMap(source);
				}

				// put replaces any existing entry; the method returns the given value, not the
				// previous one.
				map.put(curKey, aValue);
			}
			else {
				try {
					source.pushArgState();
					source.setCurArg(curKey);
					// In the keyed-accessor path, the sub-property's own return value becomes the
					// result.
					aValue = property.set(source, aValue, false);
				}
				finally {
					source.popArgState();
				}
			}

			return aValue;
		}
		catch (ClassCastException cce) {
			throw new PropertyException(new MessageInfo(
					Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source
							.getCurSource().getClass().getName()), cce);
		}
	}

	/**
	 * Create inner map.
	 * 
	 * @param source
	 * @throws UtilsException
	 */
	private Map<Object, Object> createMap(final IPropertySource source)
			throws UtilsException {
		// The map class comes from the sub-property's declared type, with Map used when that is
		// unknown.
		Class<?> clazz = property.getType(source);

		if (clazz == null) {
			clazz = Map.class;
		}
		
		final Map<Object, Object> map = MBeanUtils
				.newMapInstance(clazz);
		
		// The map is stored through the sub-property, and whatever set returns is what get and set
		// go on to use.
		return (Map<Object, Object>) property.set(source, map);
	}

	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		// Unlike get, this reads the map without ever creating it. The order is: an existing
		// entry's class, the TypedMap type for the key's string, an entry found under a converted
		// key, then the sub-property's generic value type.
		if (source.getCurSourceType() == null) {
			return null;
		}
		else {
			final Map<Object, Object> map = (Map<Object, Object>) property
					.get(source);
			if (map != null) {
				ConvertUtils convertUtils;

				final Object curKey = resolveKey(source);

				Object value = map.get(curKey);
				if (value != null) {
					return value.getClass();
				}

				if (map instanceof TypedMap) {
					convertUtils = ConvertUtils.getDefaultInstance();

					final Class<?> valueClass = ((TypedMap<Object, Object>) map)
							.getType(convertUtils.cast(String.class, curKey));
					if (valueClass != null) {
						return valueClass;
					}
				}

				// Retries with converted keys: first the key as a String, then the key cast to the
				// class of the map's first key. E.g. key Integer 5 finds an entry stored under
				// "5"; with Long keys, 5 is cast to 5L.
				value = map.get(curKey);

				if (value == null) {
					convertUtils = ConvertUtils.getDefaultInstance();

					value = map.get(convertUtils.cast(String.class, curKey));
				}

				// Only the first key's class is sampled, so this conversion assumes every key
				// shares that class.
				if ((value == null) && (curKey != null) && (map.size() > 0)) {
					final Class<?> mapKeyClass = map.keySet().iterator().next()
							.getClass();

					if (ConvertUtils.isConvertible(curKey.getClass(),
							mapKeyClass)) {
						convertUtils = ConvertUtils.getDefaultInstance();
						value = map.get(convertUtils.cast(mapKeyClass, curKey));
					}
				}

				if (value != null) {
					return value.getClass();
				}
			}
			// Also the answer when the sub-property's map is null.
			return property.getGenericMapValueType(source);
		}
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source)
			throws UtilsException {
		if (source.getCurSourceType() == null) {
			return null;
		}
		else {
			final Map<?, ?> map = (Map<?, ?>) property.get(source);
			// Only a TypedMap can report the element type of a single entry; plain maps give null.
			if (map instanceof TypedMap) {
				final ConvertUtils convertUtils = ConvertUtils
						.getDefaultInstance();

				return ((TypedMap<?, ?>) map).getGenericType(convertUtils.cast(
						String.class, resolveKey(source)));
			}
			else {
				return null;
			}
		}
	}

	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source)
			throws UtilsException {
		// Wraps the single collection type in a one-element array, or gives null when it is
		// unknown.
		if (getGenericCollectionType(source) == null) {
			return null;
		}
		else {
			return new Class[] { getGenericCollectionType(source) };
		}
	}

	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source)
			throws UtilsException {
		// The mapped value is not itself described as a map, so no key type is reported, and
		// likewise no value type below.
		return null;
	}

	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source)
			throws UtilsException {
		return null;
	}

	@Override
	public boolean isReadable(final IPropertySource source)
			throws UtilsException {
		// A sub-property readable as a plain value needs only a readable key.
		if (property.isReadable(source)) {
			// key must be readable too
			return key.isReadable(source);
		}
		final Class<?> keyClass = key.getType(source);
		try {
			source.pushArgState();
			// Otherwise the sub-property is asked again as a keyed accessor, matching how get
			// passes the key. The argument type is set to the key's type, or Object when that is
			// unknown.
			source.setCurArgType(keyClass == null ? Object.class : keyClass);
			if (!property.isReadable(source)) {
				// type not readable
				return false;
			}
			return key.isReadable(source);
		}
		finally {
			source.popArgState();
		}
	}

	@Override
	public boolean isWriteable(final IPropertySource source)
			throws UtilsException {
		// Write access follows read access, since set uses the same two paths and the same key
		// resolution.
		return isReadable(source);
	}

	/**
	 * Called before resolving the property key.
	 * 
	 * @param source
	 */
	protected void setKeySource(final IPropertySource source) {
		// Hook for subclasses. By default the key is evaluated from the base source rather than
		// the current object, so a key expression refers to values of the root.
		source.setCurSource(source.getBaseSource());
	}

	/**
	 * Resolves key on specified source.
	 * 
	 * @param source
	 */
	private Object resolveKey(final IPropertySource source)
			throws UtilsException {
		try {
			// Resolve map key.
			source.pushState();
			setKeySource(source);

			final Class<?> keyType = property.getGenericMapKeyType(source);

			final Object keyObject = key.get(source, false);

			// The key is converted to the map's generic key type when known; e.g. String "3" with
			// key type Integer becomes 3, so it matches stored keys.
			return (keyType == null) ? keyObject : ConvertUtils
					.getDefaultInstance().cast(keyType, keyObject);
		}
		finally {
			source.popState();
		}
	}

	/**
	 * Getter for underlying property.
	 */
	public IProperty getProperty() {
		return property;
	}

	/**
	 * Getter for key property.
	 */
	public IProperty getKey() {
		return key;
	}

	@Override
	public String toString() {
		return property.toString() + '(' + key + ')';
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		else if ((obj != null) && this.getClass().equals(obj.getClass())) {
			final MappedProperty other = (MappedProperty) obj;
			// equals and hashCode both depend only on the sub-property and the key; the hash is
			// the sum of the two, so equal objects hash alike.
			return MBeanUtils.eq(property, other.property)
					&& MBeanUtils.eq(key, other.key);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hashCode = 0;

		hashCode += MBeanUtils.computeHashCode(property);
		hashCode += MBeanUtils.computeHashCode(key);

		return hashCode;
	}
}
