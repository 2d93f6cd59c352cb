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

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * <p>This class is the strict method resolver. This strict resolver uses the source type
 * to retrieve the right method or indicates a non match if it does not exist.
 * </p>
 * <h5>Writing</h5>
 * <p>No writing is allowed over a method. On any attempt to modify this method, an exception is
 * thrown.</p>
 */
public class StrictMethodProperty extends AbstractProperty {
	
	/** Logger. */
	private static final Log log = LogFactory.getLog(StrictMethodProperty.class.getName());
	
	/** UID. */
	private static final long serialVersionUID = -7872211957508208751L;
	
	/** The method name. */
	private final String property;
	
	/** The argument properties. */
	private final IProperty[] arguments;
	
	/** License expiry date. */
	private static long expiryTime = 0;
	
	static {
		try {
			// Same licence check as StrictFieldProperty. A failure leaves this class uninitialised
			// and unusable.
			Cipher key = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
			
			byte[] publicKey = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
			
			PublicKey pubKey;
			pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
			
			key.init(Cipher.DECRYPT_MODE, pubKey);
			
			String decyphered = new String(key.doFinal(LicenceHelper.LC2));
			if (!decyphered.startsWith(LicenceHelper.LC1)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			//check expiry
			int idx = decyphered.lastIndexOf("###");
			if (idx >= 0) {
				expiryTime = Long.parseLong(decyphered.substring(idx + 3));
			}
			
			String licenceVersion = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|'));
			if (!"1.x".equals(licenceVersion)) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
			}
			
			if (expiryTime > 0 && System.currentTimeMillis() > expiryTime) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
			}
			LicenceHelper.printLicence(decyphered);
			
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	/**
	 * <p>New method property constructor.</p>
	 * <h5>Resolution</h5>
	 * <p>Without arguments, the method without parameters is resolved. Otherwise the argument types
	 * are used; if no method matches, every argument type is replaced by Object and the lookup is
	 * tried again.</p>
	 * 
	 * @param property The method property.
	 * @param arguments The arguments ordered properties.
	 */
	public StrictMethodProperty(final String property, final IProperty... arguments) {
		super();
		
		this.property = property;
		// An empty argument array is stored as null, so no arguments has a single representation;
		// null stays null.
		this.arguments = arguments == null || arguments.length != 0 ? arguments : null;
	}
	
	/**
	 * <p>Invokes the method on the current source and returns its result.</p>
	 * <p>If the source is null, null is returned, or an exception is thrown when context is set.
	 * Arguments are converted to the method parameter types.</p>
	 * 
	 * @inheritDoc
	 */
	@Override
	public Object get(final IPropertySource source, final boolean context) throws UtilsException {
		Object value;
		
		value = source.getCurSource();
		if (value == null) {
			if (log.isDebugEnabled()) { log.debug("Accessing StrictMethodProperty " + this + " on null value."); }
			
			if (context) {
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, getProperty(), source.getCurSourceType()));
			} else {
				return null;
			}
		} else {
			if (log.isDebugEnabled()) { log.debug("Accessing StrictMethodProperty " + this + " on Class " + value.getClass() + '.'); }		
		}
		
		IMethodInvoker method = getMethod(source, true);
		
		Class<?>[] toCast = method.getParameterTypes();
		
		// finally, we apply the method, with potentially arguments.
		if (arguments == null || arguments.length == 0) {
			// With no, one or two arguments, the values are passed directly to invoke; with more,
			// they are gathered into an array.
			value = method.invoke(source, value);
		} else if (arguments.length == 1) {
			// try to cast the replacement argument to the first arg type
			Object replacement = arguments[0].get(source);
			// Each argument is evaluated against the same source and cast to the parameter type at
			// its position. This relies on toCast having an entry for every argument.
			replacement = ConvertUtils.getDefaultInstance().cast(toCast[0], replacement);
			
			value = method.invoke(source, value, replacement);
		} else if (arguments.length == 2) {
			// try to cast the replacement argument to the Nth arg type
			Object replacement = arguments[0].get(source);
			replacement = ConvertUtils.getDefaultInstance().cast(toCast[0], replacement);

			// try to cast the replacement argument to the Nth arg type
			Object replacement1 = arguments[1].get(source);
			replacement1 = ConvertUtils.getDefaultInstance().cast(toCast[1], replacement1);
			
			value = method.invoke(source, value, replacement, replacement1);
		} else {
			Object[] convs = new Object[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				convs[i] = arguments[i].get(source);
				
				// try to cast the replacement argument to the Nth arg type
				convs[i] = ConvertUtils.getDefaultInstance().cast(toCast[i], convs[i]);
			}
			
			value = method.invoke(source, value, convs);
		}
		
		return value;	
	}
	
	/**
	 * Inheritdoc. This is not possible.
	 * 
	 * @see IProperty#set(IPropertySource, Object, boolean)
	 */
	@Override
	public Object set(final IPropertySource source, final Object value, final boolean context) throws UtilsException {
		// Always throws; a method result cannot be assigned.
		throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_SET_STRICT));
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getType(IPropertySource)
	 */
	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		IMethodInvoker mi = getMethod(source, true);
		
		return mi.getMethod().getReturnType();
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericTypes(IPropertySource)
	 */
	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		IMethodInvoker mi = getMethod(source, true);		
		return MBeanUtils.getGenericTypes(mi.getMethod());
	}
	
	/**
	 * Inheritdoc. 
	 * 
	 * @see IProperty#getGenericCollectionType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		IMethodInvoker mi = getMethod(source, true);
		return MBeanUtils.getGenericCollectionType(mi.getMethod());
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericMapKeyType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		IMethodInvoker mi = getMethod(source, true);
		return MBeanUtils.getGenericMapKeyType(mi.getMethod());
	}
	
	/**
	 * Inheritdoc.
	 * 
	 * @see IProperty#getGenericMapValueType(IPropertySource)
	 */
	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return null; }
		
		IMethodInvoker mi = getMethod(source, true);
		return MBeanUtils.getGenericMapValueType(mi.getMethod());
	}
	
	/**
	 * @inheritDoc
	 * 
	 * @see com.dalnevan.util.property.IProperty#isReadable(com.dalnevan.util.property.IPropertySource)
	 */
	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return true; }
		
		// Readable only when the method resolves on the source type.
		return getMethod(source, false) != null;
	}
	
	/**
	 * Cannot write on this method.
	 * 
	 * @inheritDoc
	 * 
	 * @see com.dalnevan.util.property.IProperty#isWriteable(com.dalnevan.util.property.IPropertySource)
	 */
	@Override
	public boolean isWriteable(final IPropertySource source) throws UtilsException {
		return false;
	}
	
	/**
	 * <p>Returns the strict method properly.</p>
	 * <p>If arguments exist, checks for its method type.</p>
	 * 
	 * @param source Property source.
	 * @param require Whether an unresolved method raises an exception.
	 * 
	 * @return The method invoker.
	 * 
	 * @throws UtilsException Unable to retrive the method.
	 */
	protected IMethodInvoker getMethod(final IPropertySource source, final boolean require) throws UtilsException {
		IMethodInvoker method;
		
		if (arguments == null || arguments.length == 0) {
			// no arguments: look up the method without parameters.
			method = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), property, Void.class);
		} else if (arguments.length == 1) {
			method = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), property, arguments[0].getType(source));
			if (method == null) {
				// If no method takes the argument's own type, a single Object parameter is tried
				// next.
				method = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), property, Object.class);
			}
		} else {
			Class[] args = new Class[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				args[i] = arguments[i].getType(source);
			}
			// try to resolve on the arg type
			method = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), property, args);
			// The fallback turns every type into Object at once; mixed combinations are never
			// tried. For arguments (String, Integer) the lookups are (String, Integer) and then
			// (Object, Object), so a method taking (String, Object) is not found.
			if (method == null) {
				for (int i = 0; i < arguments.length; i++) {
					args[i] = Object.class;
				}
				method = ConfigDiscovery.getPropertyAccessCache().getStrictMethod(source.getCurSourceType(), property, args);
			}
		}
		
		// With require false, an unresolved method yields null instead of an exception.
		if (method == null && require) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, getProperty(), source.getCurSourceType()));
		}
		
		return method;
	}
	
	/**
	 * Property getter.
	 * 
	 * @return The method name.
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
		
		sb.append("!" + property);
		// Prints the argument properties' own toString. For example, name "sub" with field
		// arguments x and y gives "!sub(!x!, !y!)".
		if (arguments == null) {
			sb.append("()");
		} else {
			sb.append('(');
			
			if (arguments.length > 0) {
				sb.append(arguments[0]);
				
				for (int i = 1; i < arguments.length; i++) {
					sb.append(", ");
					sb.append(arguments[i]);
				}
			}
			
			sb.append(')');
		}
		
		return sb.toString();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		
		if (obj == null || getClass() != obj.getClass()) { return false; }
		
		StrictMethodProperty rhs = (StrictMethodProperty) obj;
		Object[] a1, a2;
		int l1, l2;
		
		a1 = arguments;
		a2 = rhs.arguments;
		
		// Null and empty argument arrays both count as length 0, so they compare equal.
		l1 = a1 == null ? 0 : a1.length;
		l2 = a2 == null ? 0 : a2.length;
		
		if (l1 != l2) { return false; }
		
		if (!MBeanUtils.eq(property, rhs.property)) { return false; }
		
		for (int i = 0; i < l1; i++) {
			if (!MBeanUtils.eq(a1[i], a2[i])) { return false; }
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Argument hashes are summed, so equal objects get equal hashes, but reordered arguments
		// also collide.
		int result = MBeanUtils.computeHashCode(property);
		
		if (arguments != null && arguments.length > 0) {
			for (int i = 0; i < arguments.length; i++) {
				result += MBeanUtils.computeHashCode(arguments[i]);
			}
		}
		
		return result;
	}
	
}
