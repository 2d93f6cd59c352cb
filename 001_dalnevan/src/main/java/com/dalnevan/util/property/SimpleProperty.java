package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.TypedMap;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.util.Map;

/**
 * <p>
 * Simple property, read with the java bean getter and written with the setter. When the source
 * has a current argument, the getter and setter taking it as key are used, as in
 * <code>getItem(int)</code> / <code>setItem(int, value)</code>.
 * </p>
 * <p>
 * On a Map the property name is the key of the entry. The empty property is the source itself.
 * </p>
 */
public class SimpleProperty extends AbstractProperty {

	/** Logger. */
	private static final Log log = LogFactory.getLog(SimpleProperty.class.getName());

	/** UID. */
	private static final long serialVersionUID = 1L;

	/** The property name. */
	private final String property;

	/**
	 * @param property The property name.
	 */
	public SimpleProperty(final String property) {
		super();

		this.property = property;
	}

	/**
	 * Null is returned when the source is null, unless instantiateAll is set, which throws. With
	 * instantiateAll, a null value is replaced by a new instance of the getter type, stored with
	 * the setter when there is one.
	 */
	@Override
	public Object get(final IPropertySource source, final boolean instantiateAll) throws UtilsException {
		final Object bean = source.getCurSource();

		if (bean == null) {
			if (log.isDebugEnabled()) { log.debug("Accessing SimpleProperty " + this + " on null value."); }

			if (instantiateAll) {
				throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
			}
			return null;
		}
		if (log.isDebugEnabled()) { log.debug("Accessing SimpleProperty " + this + " on Class " + bean.getClass() + '.'); }

		if (property.length() == 0) {
			return bean;
		}
		if (bean instanceof Map) {
			return handleGetFromMap(source, instantiateAll, (Map<?, ?>) bean);
		}

		final IMethodInvoker getter = getReadMethod(source, true);
		final boolean noArg = Void.class.equals(source.getCurArgType());

		Object value = noArg ? getter.invoke(source, bean) : getter.invoke(source, bean, source.getCurArg());

		if (value == null && instantiateAll) {
			final IMethodInvoker setter = getWriteMethod(source, false);
			if (setter != null) {
				value = MBeanUtils.advancedNewInstance(getter.getMethod().getReturnType());
				if (noArg) {
					setter.invoke(source, bean, value);
				} else {
					setter.invoke(source, bean, source.getCurArg(), value);
				}
			}
		}

		return value;
	}

	/**
	 * The value is converted to the setter parameter type (or to the type a TypedMap records for
	 * the key) and the converted value is returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object set(final IPropertySource source, final Object value, final boolean instantiateAll) throws UtilsException {
		final Object bean = source.getCurSource();

		if (bean == null || property.length() == 0) {
			if (log.isDebugEnabled()) { log.debug("Setting SimpleProperty " + this + " on null value."); }

			throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
		}
		if (log.isDebugEnabled()) { log.debug("Setting SimpleProperty " + this + " on Class " + bean.getClass() + " - Value (" + (value == null ? "null" : value.getClass()) + "): " + value + '.'); }

		if (bean instanceof TypedMap) {
			return handleSetInTypedMap((TypedMap<Object, Object>) bean, value, true);
		}
		if (bean instanceof Map) {
			((Map<Object, Object>) bean).put(property, value);
			return value;
		}

		final IMethodInvoker setter = getWriteMethod(source, true);
		final Class<?>[] params = setter.getParameterTypes();
		final Object toSet;

		if (Void.class.equals(source.getCurArgType())) {
			toSet = ConvertUtils.getDefaultInstance().cast(params[0], value);
			setter.invoke(source, bean, toSet);
		} else {
			toSet = ConvertUtils.getDefaultInstance().cast(params[1], value);
			setter.invoke(source, bean, ConvertUtils.getDefaultInstance().cast(params[0], source.getCurArg()), toSet);
		}

		return toSet;
	}

	/**
	 * Reads the entry named by this property. With instantiateAll, a missing entry of a TypedMap
	 * is created from the type recorded for the key, or the map's default type, and stored.
	 */
	@SuppressWarnings("unchecked")
	protected Object handleGetFromMap(final IPropertySource source, final boolean instantiateAll, final Map<?, ?> map) throws UtilsException {
		Object value = map.get(property);

		if (value == null && instantiateAll && map instanceof TypedMap) {
			Class<?> type = ((TypedMap<?, ?>) map).getType(property);
			if (type == null) {
				type = ((TypedMap<?, ?>) map).getDefaultType();
			}
			value = MBeanUtils.advancedNewInstance(type);
			((Map<Object, Object>) map).put(property, value);
		}

		return value;
	}

	/**
	 * Stores the value under this property name. With castToType, the value is first converted to
	 * the type the map records for the key, if any. Returns the stored value.
	 */
	protected Object handleSetInTypedMap(final TypedMap<Object, Object> map, Object value, final boolean castToType) throws UtilsException {
		final Class<?> type = map.getType(property);

		if (castToType && type != null) {
			value = ConvertUtils.getDefaultInstance().cast(type, value);
		}
		map.put(property, value);

		return value;
	}

	/**
	 * The declared type of the getter, else of the setter value. On a Map, the type a TypedMap
	 * records for the key, else the class of the current value, else null.
	 */
	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		final Class<?> sourceType = source.getCurSourceType();

		if (sourceType == null) { return null; }
		if (property.length() == 0) { return sourceType; }

		if (Map.class.isAssignableFrom(sourceType)) {
			final Object bean = source.getCurSource();
			if (bean instanceof TypedMap && ((TypedMap<?, ?>) bean).getType(property) != null) {
				return ((TypedMap<?, ?>) bean).getType(property);
			}
			final Object value = bean == null ? null : ((Map<?, ?>) bean).get(property);
			return value == null ? null : value.getClass();
		}

		final IMethodInvoker getter = getReadMethod(source, false);
		if (getter != null) {
			return getter.getMethod().getReturnType();
		}

		final Class<?> type = ConfigDiscovery.getPropertyAccessCache().getWriteMethodParamType(sourceType, property, source.getCurArgType());
		if (type == null) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property, sourceType));
		}
		return type;
	}

	/**
	 * Generic types are read from the getter; on a TypedMap, the generic type recorded for the key.
	 */
	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		if (isMapOrEmpty(source)) {
			final Class<?> generic = getGenericCollectionType(source);
			return generic == null ? null : new Class<?>[] { generic };
		}
		final IMethodInvoker getter = getReadMethod(source, false);
		return getter == null ? null : MBeanUtils.getGenericTypes(getter.getMethod());
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		if (isMapOrEmpty(source)) {
			final Object bean = source.getCurSource();
			return property.length() > 0 && bean instanceof TypedMap ? ((TypedMap<?, ?>) bean).getGenericType(property) : null;
		}
		final IMethodInvoker getter = getReadMethod(source, false);
		return getter == null ? null : MBeanUtils.getGenericCollectionType(getter.getMethod());
	}

	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		if (isMapOrEmpty(source)) { return null; }
		final IMethodInvoker getter = getReadMethod(source, false);
		return getter == null ? null : MBeanUtils.getGenericMapKeyType(getter.getMethod());
	}

	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		if (isMapOrEmpty(source)) { return null; }
		final IMethodInvoker getter = getReadMethod(source, false);
		return getter == null ? null : MBeanUtils.getGenericMapValueType(getter.getMethod());
	}

	/**
	 * An unknown source type, the empty property and a Map count as readable.
	 */
	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null || isMapOrEmpty(source)) { return true; }

		return getReadMethod(source, false) != null;
	}

	/**
	 * The empty property, being the source itself, is never writeable.
	 */
	@Override
	public boolean isWriteable(final IPropertySource source) throws UtilsException {
		if (source.getCurSourceType() == null) { return true; }
		if (property.length() == 0) { return false; }
		if (isMapOrEmpty(source)) { return true; }

		return getWriteMethod(source, false) != null;
	}

	/**
	 * Looks the getter up by source type, name and current argument type. With
	 * throwExceptionIfNotFound, a missing getter throws MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY;
	 * otherwise null is returned.
	 */
	protected IMethodInvoker getReadMethod(final IPropertySource source, final boolean throwExceptionIfNotFound) throws UtilsException {
		final IMethodInvoker mi = source.getCurSourceType() == null ? null
				: ConfigDiscovery.getPropertyAccessCache().getReadMethod(source.getCurSourceType(), property, source.getCurArgType());

		if (mi == null && throwExceptionIfNotFound) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property, source.getCurSourceType()));
		}
		return mi;
	}

	/**
	 * Looks the setter up the same way as {@link #getReadMethod(IPropertySource, boolean)}.
	 */
	protected IMethodInvoker getWriteMethod(final IPropertySource source, final boolean throwExceptionIfNotFound) throws UtilsException {
		final IMethodInvoker mi = source.getCurSourceType() == null ? null
				: ConfigDiscovery.getPropertyAccessCache().getWriteMethod(source.getCurSourceType(), property, source.getCurArgType());

		if (mi == null && throwExceptionIfNotFound) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property, source.getCurSourceType()));
		}
		return mi;
	}

	private boolean isMapOrEmpty(final IPropertySource source) {
		return property.length() == 0 || (source.getCurSourceType() != null && Map.class.isAssignableFrom(source.getCurSourceType()));
	}

	/**
	 * Property getter.
	 *
	 * @return The property name.
	 */
	public String getProperty() {
		return property;
	}

	@Override
	public String toString() {
		return property;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }

		if (obj == null || getClass() != obj.getClass()) { return false; }

		return MBeanUtils.eq(property, ((SimpleProperty) obj).property);
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(property);
	}
}
