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
 * <p>Static method of a class, written <code>!(package.Class.method(arg, ...))</code>. The
 * arguments are evaluated on the source; the method is resolved as for
 * {@link StrictMethodProperty}.</p>
 * <h5>Writing</h5>
 * <p>No writing is allowed over a method. On any attempt to modify this method, an exception is
 * thrown.</p>
 */
public class StaticMethodProperty extends AbstractProperty {

	/** Logger. */
	private static final Log log = LogFactory.getLog(StaticMethodProperty.class.getName());

	/** UID. */
	private static final long serialVersionUID = 1L;

	/** The declaring class name. */
	private final String className;

	/** The method name. */
	private final String property;

	/** The argument properties, null when there are none. */
	private final IProperty[] arguments;

	/** The declaring class, loaded on first use. */
	private transient Class<?> declaringClass;

	/**
	 * @param className The declaring class name.
	 * @param property The method name.
	 * @param arguments The arguments ordered properties.
	 */
	public StaticMethodProperty(final String className, final String property, final IProperty... arguments) {
		super();

		this.className = className;
		this.property = property;
		this.arguments = arguments == null || arguments.length != 0 ? arguments : null;
	}

	/**
	 * Resolves the declaring class name. Subclasses resolve it against their imports.
	 */
	protected Class<?> loadClass(final String fullClassName) throws UtilsException {
		return MBeanUtils.forName(fullClassName, true);
	}

	/**
	 * Invokes the method and returns its result. Arguments are converted to the method parameter
	 * types.
	 */
	@Override
	public Object get(final IPropertySource source, final boolean context) throws UtilsException {
		if (log.isDebugEnabled()) { log.debug("Accessing StaticMethodProperty " + this + '.'); }

		final IMethodInvoker method = getMethod(source, true);

		final Class<?>[] toCast = method.getParameterTypes();

		if (arguments == null) {
			return method.invoke(source, null);
		} else if (arguments.length == 1) {
			return method.invoke(source, null, ConvertUtils.getDefaultInstance().cast(toCast[0], arguments[0].get(source)));
		} else if (arguments.length == 2) {
			return method.invoke(source, null, ConvertUtils.getDefaultInstance().cast(toCast[0], arguments[0].get(source)),
					ConvertUtils.getDefaultInstance().cast(toCast[1], arguments[1].get(source)));
		}

		final Object[] convs = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			convs[i] = ConvertUtils.getDefaultInstance().cast(toCast[i], arguments[i].get(source));
		}
		return method.invoke(source, null, convs);
	}

	/**
	 * Always throws; a method result cannot be assigned.
	 */
	@Override
	public Object set(final IPropertySource source, final Object value, final boolean context) throws UtilsException {
		throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_SET_STRICT));
	}

	@Override
	public Class<?> getType(final IPropertySource source) throws UtilsException {
		return getMethod(source, true).getMethod().getReturnType();
	}

	@Override
	public Class<?>[] getGenericTypes(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericTypes(getMethod(source, true).getMethod());
	}

	@Override
	public Class<?> getGenericCollectionType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericCollectionType(getMethod(source, true).getMethod());
	}

	@Override
	public Class<?> getGenericMapKeyType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericMapKeyType(getMethod(source, true).getMethod());
	}

	@Override
	public Class<?> getGenericMapValueType(final IPropertySource source) throws UtilsException {
		return MBeanUtils.getGenericMapValueType(getMethod(source, true).getMethod());
	}

	@Override
	public boolean isReadable(final IPropertySource source) throws UtilsException {
		return getMethod(source, false) != null;
	}

	/**
	 * Cannot write on this method.
	 */
	@Override
	public boolean isWriteable(final IPropertySource source) throws UtilsException {
		return false;
	}

	/**
	 * <p>Resolves the static method on the argument types, then with every argument type replaced
	 * by Object.</p>
	 *
	 * @param source Property source, on which the argument types are evaluated.
	 * @param require Whether an unresolved method raises an exception.
	 *
	 * @return The method invoker, or null.
	 *
	 * @throws UtilsException Unable to retrieve the class or the method.
	 */
	protected IMethodInvoker getMethod(final IPropertySource source, final boolean require) throws UtilsException {
		if (declaringClass == null) {
			declaringClass = loadClass(className);
		}

		final IPropertyAccessCache cache = ConfigDiscovery.getPropertyAccessCache();
		IMethodInvoker method;

		if (arguments == null) {
			method = cache.getStrictMethod(declaringClass, property, Void.class);
		} else {
			final Class<?>[] args = new Class<?>[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				args[i] = arguments[i].getType(source);
				if (args[i] == null) {
					args[i] = Object.class;
				}
			}
			method = cache.getStrictMethod(declaringClass, property, args);
			if (method == null) {
				for (int i = 0; i < arguments.length; i++) {
					args[i] = Object.class;
				}
				method = cache.getStrictMethod(declaringClass, property, args);
			}
		}

		if (method != null && !Modifier.isStatic(method.getMethod().getModifiers())) {
			method = null;
		}

		if (method == null && require) {
			throw new PropertyException(new MessageInfo(Messages.MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY, property, className));
		}

		return method;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("!(").append(className).append('.').append(property).append('(');

		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(arguments[i]);
			}
		}

		return sb.append("))").toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }

		if (obj == null || getClass() != obj.getClass()) { return false; }

		final StaticMethodProperty rhs = (StaticMethodProperty) obj;
		final int l1 = arguments == null ? 0 : arguments.length;
		final int l2 = rhs.arguments == null ? 0 : rhs.arguments.length;

		if (l1 != l2 || !MBeanUtils.eq(className, rhs.className) || !MBeanUtils.eq(property, rhs.property)) { return false; }

		for (int i = 0; i < l1; i++) {
			if (!MBeanUtils.eq(arguments[i], rhs.arguments[i])) { return false; }
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = MBeanUtils.computeHashCode(className) + MBeanUtils.computeHashCode(property);

		if (arguments != null) {
			for (final IProperty argument : arguments) {
				result += MBeanUtils.computeHashCode(argument);
			}
		}

		return result;
	}
}
