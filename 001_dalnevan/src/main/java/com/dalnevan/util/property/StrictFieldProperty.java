package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Array;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <p>
 * Provides a strict way to access the field of a pojo.
 * If a property is not found, then it is considered to not match any rule.
 * </p>
 * <h5>Writing</h5>
 * <p>The value is converted to the field type before being set.</p>
 * 
 * @see IPropertySource
 * @see ConfigDiscovery#getPropertyAccessCache()
 */
public class StrictFieldProperty extends AbstractProperty {
	
	/** Logger. */
	private static final Log log = LogFactory.getLog(StrictFieldProperty.class.getName());
	
	/** UID. */
	private static final long serialVersionUID = -7872211957508208751L;
	
	/** The field property. */
	private final String property;
	
	/** License expiry date. */
	private static long expiryTime = 0;
	
	static {
		try {
			// Runs once when the class is loaded. A LicenceException thrown here fails class
			// initialisation, and the class then cannot be used for the rest of the JVM's life.
			// The exception must be unchecked, since a static initialiser cannot throw checked
			// exceptions.
			Cipher key = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
			
			byte[] publicKey = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
			
			PublicKey pubKey;
			// The key bytes are read as an X.509 encoded RSA public key. Decrypting with it only
			// succeeds on data produced with the matching private key; anything else fails and is
			// reported as an invalid licence by the outer catch.
			pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
			
			key.init(Cipher.DECRYPT_MODE, pubKey);
			
			String decyphered = new String(key.doFinal(LicenceHelper.LC2));
			// The decrypted text must begin with LicenceHelper.LC1, or the licence is rejected
			// before expiry and version are looked at.
			if (!decyphered.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			//check expiry
			int idx = decyphered.lastIndexOf("###");
			// The expiry is the text after the last "###", in epoch milliseconds. Without that
			// marker expiryTime stays 0, which means no expiry. A non-numeric suffix throws
			// NumberFormatException, which ends up as MRE_LICENCE_INVALID.
			if (idx >= 0) {
				expiryTime = Long.parseLong(decyphered.substring(idx + 3));
			}
			
			// The version is the text between the first and last '|' of LC1, e.g. "x|1.x|y" gives
			// "1.x". If LC1 has no '|', the end index is -1 and substring throws, which also ends
			// up as an invalid licence.
			String licenceVersion = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|'));
			if (!"1.x".equals(licenceVersion)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			
			// Only a positive expiry is enforced.
			if (expiryTime > 0 && System.currentTimeMillis() > expiryTime) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(decyphered);
			
		} catch (LicenceException e) {
			// Rethrown unchanged so the specific version or expiry message survives; every other
			// failure is wrapped as an invalid licence.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * @param property The field property.
	 */
	public StrictFieldProperty(final String property) {
		super();
		
		this.property = property;
	}
	
	/**
	 * <p>
	 * Retrieves the field property from the specified source. Null is returned when the source is null and
	 * no initialisation is asked; otherwise an exception is thrown.
	 * </p>
	 * <p>
	 * If the field value is null and init is set, it is initialized with a new instance of the field type.
	 * </p>
	 * 
	 * @inheritDoc
	 */
	@Override
	public Object get(final IPropertySource source, final boolean init) throws UtilsException {
		Object value;
		
		value = source.getCurSource();
		
		if (value == null) {
			if (log.isDebugEnabled()) { log.debug("Accessing StrictFieldProperty " + this + " on null value."); }
			
			if (init) {
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, getProperty(), source.getCurSourceType()));
			} else {
				return null;
			}
		} else {
			if (log.isDebugEnabled()) { log.debug("Accessing StrictFieldProperty " + this + " on Class " + value.getClass() + '.'); }
		}
		
		// "length" on an array type reads the array length, boxed as Integer, instead of looking
		// up a field.
		if (isArrayLength(source)) {
			value = Array.getLength(value);
		} else {
			IFieldAccessor field = getField(source, true);
			Object curSource = value;
			value = field.get(curSource);
			
			// on getting the value to null, we retrieve its class and
			// initialize it with the default constructor)
			// we also set it to this object.
			if (value == null && init) {
				// The new instance is written back into the field, so later reads through this
				// property return the same object.
				value = MBeanUtils.advancedNewInstance(field.getField().getType());
				field.set(curSource, value);
			}
		}
		
		return value;
	}
	
	/**
	 * Sets the specified value, converted to the field type, on the field property.
	 * 
	 * @inheritDoc
	 */
	@Override
	public Object set(final IPropertySource source, final Object value, final boolean context) throws UtilsException {
		Object curSource;
		
		curSource = source.getCurSource();
		
		if (curSource == null) {
			if (log.isDebugEnabled()) { log.debug("Setting StrictFieldProperty " + this + " on null value."); }
			
			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_FIELD_ACCESS, property, source.getCurSourceType()));
		} else {
			if (log.isDebugEnabled()) { log.debug("Setting StrictFieldProperty " + this + " on Class " + curSource.getClass() + " - Value (" + (value == null ? "null" : value.getClass()) + "): " + value + '.'); }
		}

		IFieldAccessor fa = getField(source, true);
		
		// The value is converted to the declared field type first, and the converted value is what
		// gets stored and returned.
		Object toSet = ConvertUtils.getDefaultInstance().cast(fa.getField().getType(), value);
		fa.set(curSource, toSet);
		
		return toSet;
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getType(IPropertySource)
	 */
	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		if (isArrayLength(source)) {
			return Integer.TYPE;
		} else {
			IFieldAccessor field = getField(source, true);
			return field.getField().getType();
		}
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericTypes(IPropertySource)
	 */
	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		if (isArrayLength(source)) {
			return null;
		} else {
			IFieldAccessor field = getField(source, true);
			return MBeanUtils.getGenericTypes(field.getField());
		}
	}
	
	/**
	 * Inheritdoc. 
	 * 
	 * @see IProperty#getGenericCollectionType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		if (isArrayLength(source)) {
			return null;
		} else {
			IFieldAccessor field = getField(source, true);
			return MBeanUtils.getGenericCollectionType(field.getField());
		}
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericMapKeyType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		if (isArrayLength(source)) {
			return null;
		} else {
			IFieldAccessor field = getField(source, true);
			return MBeanUtils.getGenericMapKeyType(field.getField());
		}
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericMapValueType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		if (isArrayLength(source)) {
			return null;
		} else {
			IFieldAccessor field = getField(source, true);
			return MBeanUtils.getGenericMapValueType(field.getField());
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnevan.util.property.IProperty#isReadable(com.dalnevan.util.property.IPropertySource)
	 */
	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		// An unknown source type counts as readable, as it does in isWriteable.
		if (source.getCurSourceType() == null) { return true; }
		if(isArrayLength(source)) { return true; }
		if(getField(source, false) != null) { return true; }
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnevan.util.property.IProperty#isWriteable(com.dalnevan.util.property.IPropertySource)
	 */
	@Override
	public boolean isWriteable(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return true; }
		// An array length can be read but never written.
		if (isArrayLength(source)) { return false; }
		if (getField(source, false) != null) { return true; }
		
		return false;
	}
	
	/**
	 * Looks the field up in the shared access cache by source type and name. With require set, a
	 * missing field throws MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY; otherwise null is returned.
	 */
	protected IFieldAccessor getField(final IPropertySource source, final boolean require) throws UtilsException {
		IFieldAccessor fa;
		
		//try to get the field
		fa = ConfigDiscovery.getPropertyAccessCache().getStrictField(source.getCurSourceType(), property);
		
		if (require && fa == null) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, getProperty(), source.getCurSourceType()));
		}
		
		return fa;
	}
	
	private boolean isArrayLength(final IPropertySource source) {
		// Dereferences getCurSourceType() without a null check. The type queries test it for null
		// before calling here.
		if (source.getCurSourceType().isArray()) {
			if ("length".equals(property)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Field property getter.
	 * 
	 * @return Property.
	 */
	public String getProperty() {
		return property;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("!").append(property).append('!');
		
		return sb.toString();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		
		if (obj == null || getClass() != obj.getClass()) { return false; }
		
		StrictFieldProperty rhs = (StrictFieldProperty) obj;
		// Equality depends on the property name only, matching hashCode.
		return	MBeanUtils.eq(property, rhs.property);
	}
	
	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(property);
	}
	
}
