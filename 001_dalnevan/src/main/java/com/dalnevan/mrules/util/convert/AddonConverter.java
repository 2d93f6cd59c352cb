/*
 * Converts rule addons to and from a compact string syntax. An addon with no persistent properties
 * prints as its implementation id. One whose only persistent property is the default registered
 * for its id prints as id:value, recursing when that value is itself an addon, and PROPERTY and
 * VALUE get shorter forms. Parsing expands those shortcuts, builds the addon named before the
 * first colon and sets its default property from the rest, otherwise falling back to an
 * MValueAccessor. isConvertibleToString applies the same rules as the printing path, so callers
 * can test first.
 */
package com.dalnevan.mrules.util.convert;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.MValueAccessor;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsFinder;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.AbstractConverter;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.PropertyUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class AddonConverter extends AbstractConverter {

	/**
	 * Maps an implementation id to the name of its default persistent property. An id needs an
	 * entry here to be printed or parsed with a value after the colon.
	 */
	private static final Map<String, String> DEFAULT_PROPERTIES = new HashMap<String, String>();
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;

	static {
		MAddonsFinder.load();
		// Check licence
		__LICENCE_ENDS = 0L;
		// Failures are thrown from the static initialiser, so the converter cannot be initialised
		// without a valid licence.
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			final String[] parts = LicenceHelper.LC1.split("\\|");
			if (!parts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(parts[4]);
			}
			if (!__LICENCE_VERSION.equals(parts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
			}
			if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(parts);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	protected String internalConvertToString(Object value) throws UtilsException {
		try {
			IAddon addon = (IAddon) value;
			// The id and properties are read from the unwrapped addon; anything
			// isConvertibleToString rejects fails at once, with the addon in the message.
			if (!isConvertibleToString(addon = MAddonsUtils.unwrap(addon))) {
				throw new UtilsException(new MessageInfo(MRulesMessages.MRE_ADDON_TO_STRING, addon));
			}
			Map<String, Object> persistentPropertyValues = MAddonsUtils.getPersistantPropertiesValues(addon, false);
			if (persistentPropertyValues.isEmpty()) {
				return addon.getImplementationId();
			} else if (persistentPropertyValues.size() <= 1) {
				String propertyName = DEFAULT_PROPERTIES.get(addon.getImplementationId());
				if (propertyName != null && propertyName.equals(persistentPropertyValues.keySet().iterator().next())) {
					Object propertyValue = persistentPropertyValues.get(propertyName);
					if (propertyValue instanceof IAddon) {
						// A nested addon recurses through the converter: an addon OUTER whose
						// default property holds a PROPERTY for name prints as OUTER::name.
						return addon.getImplementationId() + ':' + convertToString(propertyValue);
					} else if (propertyValue != null && !(propertyValue instanceof Map<?, ?>)
							&& !(propertyValue instanceof Collection<?>) && !propertyValue.getClass().isArray()) {
						String str = ConvertUtils.getDefaultInstance().cast(String.class, propertyValue);
						// For PROPERTY, a value starting with # or $ is returned bare and any
						// other value gets a leading colon, so name becomes :name.
						if ("PROPERTY".equals(addon.getImplementationId())) {
							char ch = str.charAt(0);
							if (ch == '#' || ch == '$') {
								return str;
							}
							return ":" + str;
						} else if ("VALUE".equals(addon.getImplementationId())) {
							// A value that reads as an addon id in any case, or starts with ':',
							// '#' or '$', is quoted. Otherwise it would be read back as an addon
							// or a shortcut rather than as a value.
							if ("VALUE".equalsIgnoreCase(str) || MAddonsFinder.getAddon(str.toUpperCase()) != null
									|| (!str.isEmpty() && (str.charAt(0) == ':' || str.charAt(0) == '#' || str.charAt(0) == '$'))) {
								return "'" + str + '\'';
							}
							return str;
						}
						// Any other id uses the full form, id:value.
						return addon.getImplementationId() + ':' + str;
					}
				}
			}
			// Reached when the single property is not the registered default or holds no scalar
			// value.
			throw new UtilsException(new MessageInfo(MRulesMessages.MRE_ADDON_TO_STRING, addon));
		} catch (MRuleInternalException e) {
			// Internal rule errors come out as UtilsException with the same message info.
			throw new UtilsException(e.getInfoBlock().getMessageInfo(), e);
		}
	}

	protected <T> T internalConvertToType(Class<T> type, Object value) throws UtilsException {
		// When both the target type and the value are addons, the value is only wrapped to the
		// requested type; no parsing happens.
		if (IAddon.class.isAssignableFrom(type) && IAddon.class.isAssignableFrom(value.getClass())) {
			return ConvertUtils.getDefaultInstance().cast(type, MAddonsUtils.wrap((Class) type, (IAddon) value));
		}
		String valueStr;
		{// replace shortcut
			valueStr = value.toString();
			if (valueStr.isEmpty()) {
				// An empty string becomes an empty literal value rather than an addon id.
				return type.cast(new MValueAccessor(valueStr));
			}
			char ch = valueStr.charAt(0);
			// Shortcut expansion reverses the printed forms: :name becomes PROPERTY:name, #x
			// becomes PROPERTY:#x and 'abc' becomes VALUE:abc. A lone quote is too short to count
			// as quoted and is left as is.
			if (ch == ':') {
				valueStr = "PROPERTY" + valueStr;
			} else if (ch == '#' || ch == '$') {
				valueStr = "PROPERTY:" + valueStr;
			} else if (ch == '\'' && valueStr.length() > 1 && valueStr.charAt(valueStr.length() - 1) == '\'') {
				valueStr = "VALUE:" + valueStr.substring(1, valueStr.length() - 1);
			}
		}
		{// replace single value
			int idx = valueStr.indexOf(':');
			// With no colon, the whole string in upper case is tried as an addon id and built with
			// its default properties. Failing that, it becomes a literal value if the target type
			// accepts an MValueAccessor.
			if (idx < 0) {
				Class<? extends IAddon> clazz = MAddonsFinder.getAddon(valueStr.toUpperCase());
				if (clazz != null) {
					final IAddon instance = MBeanUtils.newInstance(clazz);
					return ConvertUtils.getDefaultInstance().cast(type, instance);
				} else if (type.isAssignableFrom(MValueAccessor.class)) {
					return type.cast(new MValueAccessor(valueStr));
				}
				throw new UtilsException(new MessageInfo(MRulesMessages.MRE_STRING_TO_ADDON, valueStr));
			} else {
				// Only the first colon splits the text, so VALUE:a:b sets the value property to
				// a:b. A registered default property and a known addon class are both needed;
				// otherwise the whole text, colon included, falls back to a literal value.
				String key = valueStr.substring(0, idx).toUpperCase();
				String propertyName = DEFAULT_PROPERTIES.get(key);
				if (propertyName != null) {
					String propertyValue = valueStr.substring(idx + 1);
					Class<? extends IAddon> clazz = MAddonsFinder.getAddon(key);
					if (clazz != null) {
						final IAddon instance = MBeanUtils.newInstance(clazz);
						// The property receives the remaining text as a String.
						PropertyUtils.safeSet(instance, propertyName, propertyValue);
						return ConvertUtils.getDefaultInstance().cast(type, instance);
					}
				}
				if (type.isAssignableFrom(MValueAccessor.class)) {
					return type.cast(new MValueAccessor(valueStr));
				}
				throw new UtilsException(new MessageInfo(MRulesMessages.MRE_STRING_TO_ADDON, valueStr));
			}
		}
	}

	public static boolean isConvertibleToString(IAddon addon) throws MRuleInternalException {
		// Unwinds nested addons while each has a single persistent property that is its default one
		while (true) {
			addon = MAddonsUtils.unwrap(addon);
			Map<String, Object> persistentPropertyValues = MAddonsUtils.getPersistantPropertiesValues(addon, false);
			if (persistentPropertyValues.isEmpty()) {
				return true;
			} else if (persistentPropertyValues.size() > 1) {
				return false;
			}
			// Same default-property rule as the printing path: the single property must be the one
			// registered for this id.
			String propertyName = DEFAULT_PROPERTIES.get(addon.getImplementationId());
			if (propertyName == null || !propertyName.equals(persistentPropertyValues.keySet().iterator().next())) {
				return false;
			}
			Object propertyValue = persistentPropertyValues.get(propertyName);
			// A scalar ends the walk as convertible, while null, maps, collections and arrays have
			// no string form. An addon value loops round to test that nested addon in turn.
			if (!(propertyValue instanceof IAddon)) {
				if (propertyValue == null || propertyValue instanceof Map<?, ?> || propertyValue instanceof Collection<?>
						|| propertyValue.getClass().isArray()) {
					return false;
				}
				return true;
			}
			addon = (IAddon) propertyValue;
		}
	}

	/** {@inheritDoc} */
	public Class<?>[] getTypes() {
		// Declares IAddon as the only type this converter handles.
		return new Class<?>[] { IAddon.class };
	}

	public static void registerAddonDefaultPersistantProperty(String implementationId, String defaultPersistantProperty) {
		// A later registration for the same id replaces the earlier one.
		DEFAULT_PROPERTIES.put(implementationId, defaultPersistantProperty);
	}

	private static void checkLicence() {
		// A zero end time, meaning none was given, always passes; otherwise the licence fails once
		// the clock is past that instant.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
