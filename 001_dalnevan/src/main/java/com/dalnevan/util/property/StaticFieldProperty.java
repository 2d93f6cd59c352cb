package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Modifier;

/**
 * <p>
 * Static field of a class, written <code>!(package.Class.FIELD)</code>. The source is not used.
 * </p>
 * <h5>Writing</h5>
 * <p>The value is converted to the field type before being set. Final fields are not writeable.</p>
 */
public class StaticFieldProperty extends AbstractProperty {

	/** Logger. */
	private static final Log log = LogFactory.getLog(StaticFieldProperty.class.getName());

	/** UID. */
	private static final long serialVersionUID = 1L;

	/** The declaring class name. */
	private final String className;

	/** The field name. */
	private final String property;

	/** The declaring class, loaded on first use. */
	private transient Class<?> declaringClass;

	/**
	 * @param className The declaring class name.
	 * @param property The field name.
	 */
	public StaticFieldProperty(final String className, final String property) {
		super();

		this.className = className;
		this.property = property;
	}

	/**
	 * Resolves the declaring class name. Subclasses resolve it against their imports.
	 */
	protected Class<?> loadClass(final String fullClassName) throws UtilsException {
		return MBeanUtils.forName(fullClassName, true);
	}

	/**
	 * With init set, a null field value is replaced by a new instance of the field type.
	 */
	@Override
	public Object get(final IPropertySource source, final boolean init) throws UtilsException {
		if (log.isDebugEnabled()) { log.debug("Accessing StaticFieldProperty " + this + '.'); }

		final IFieldAccessor field = getField(true);
		Object value = field.get(null);

		if (value == null && init) {
			value = MBeanUtils.advancedNewInstance(field.getField().getType());
			field.set(null, value);
		}

		return value;
	}

	@Override
	public Object set(final IPropertySource source, final Object value, final boolean init) throws UtilsException {
		if (log.isDebugEnabled()) { log.debug("Setting StaticFieldProperty " + this + " - Value (" + (value == null ? "null" : value.getClass()) + "): " + value + '.'); }

		final IFieldAccessor field = getField(true);

		final Object toSet = ConvertUtils.getDefaultInstance().cast(field.getField().getType(), value);
		field.set(null, toSet);

		return toSet;
	}

	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		return getField(true).getField().getType();
	}

	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericTypes(getField(true).getField());
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericCollectionType(getField(true).getField());
	}

	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericMapKeyType(getField(true).getField());
	}

	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericMapValueType(getField(true).getField());
	}

	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		return getField(false) != null;
	}

	@Override
	public boolean isWriteable(final IPropertySource source) throws UtilsException {
		final IFieldAccessor field = getField(false);

		return field != null && !Modifier.isFinal(field.getField().getModifiers());
	}

	/**
	 * Looks the static field up in the shared access cache. With require set, a missing field, or
	 * one that is not static, throws MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY; otherwise null is
	 * returned.
	 */
	protected IFieldAccessor getField(final boolean require) throws UtilsException {
		if (declaringClass == null) {
			declaringClass = loadClass(className);
		}

		IFieldAccessor fa = ConfigDiscovery.getPropertyAccessCache().getStrictField(declaringClass, property);
		if (fa != null && !Modifier.isStatic(fa.getField().getModifiers())) {
			fa = null;
		}

		if (require && fa == null) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property, className));
		}

		return fa;
	}

	@Override
	public String toString() {
		return new StringBuilder("!(").append(className).append('.').append(property).append(')').toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }

		if (obj == null || getClass() != obj.getClass()) { return false; }

		final StaticFieldProperty rhs = (StaticFieldProperty) obj;
		return MBeanUtils.eq(className, rhs.className) && MBeanUtils.eq(property, rhs.property);
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(className) + MBeanUtils.computeHashCode(property);
	}
}
