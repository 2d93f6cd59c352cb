package com.dalnevan.util.convert;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.commons.RuntimeUtilsException;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the converters, by type. A converter is found for a target type by the type itself,
 * then by its superclasses, then by its interfaces, so a converter registered for Collection or
 * Enum serves all their subtypes. For a String target, the converter of the source type is used,
 * and the String converter when the source type has none.
 */
public class ConvertUtils {

	/** Shared instance, built on first use with the default converters. */
	private static volatile ConvertUtils defaultInstance;

	/** Converters by type. */
	private final Map<Class<?>, IConverter> converters = new ConcurrentHashMap<Class<?>, IConverter>();

	/**
	 * Returns the shared instance, with the default converters registered.
	 * 
	 * @return the shared instance.
	 */
	public static ConvertUtils getDefaultInstance() {
		ConvertUtils instance = defaultInstance;
		if (instance == null) {
			synchronized (ConvertUtils.class) {
				instance = defaultInstance;
				if (instance == null) {
					instance = new ConvertUtils();
					instance.registerDefaultConverters();
					defaultInstance = instance;
				}
			}
		}
		return instance;
	}

	/**
	 * Tells if a value of a type can be converted to another type with the shared instance. It is
	 * true when one type is assignable to the other (primitives counting as their wrappers), since a
	 * value of the wider type may be of the narrower one, or when a converter is found.
	 * 
	 * @param from Source type.
	 * @param to Target type.
	 * @return true if the conversion may succeed.
	 */
	public static boolean isConvertible(Class<?> from, Class<?> to) {
		Class<?> wrappedFrom = MBeanUtils.getWrapper(from);
		Class<?> wrappedTo = MBeanUtils.getWrapper(to);
		if (wrappedTo.isAssignableFrom(wrappedFrom) || wrappedFrom.isAssignableFrom(wrappedTo)) {
			return true;
		}
		return getDefaultInstance().lookup(from, to) != null;
	}

	/**
	 * Tells if the shared instance has a converter for a type.
	 * 
	 * @param clazz Type.
	 * @return true if a converter is found for it.
	 */
	public static boolean isHandled(Class<?> clazz) {
		return getDefaultInstance().lookup(clazz) != null;
	}

	/**
	 * Converts a value to a type. A value already of the type is returned as is. Null gives null,
	 * or the default value for a primitive type. For an array type, each element of an array or a
	 * collection is converted, and a single value gives a one-element array.
	 * 
	 * @param <T> Type to convert to.
	 * @param clazz Class of the type to convert to.
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException When no converter is found or the conversion fails.
	 */
	@SuppressWarnings("unchecked")
	public <T> T cast(Class<T> clazz, Object value) throws UtilsException {
		if (value == null) {
			return clazz.isPrimitive() ? (T) MBeanUtils.getDefaultPrimitiveValue(clazz) : null;
		}
		if (MBeanUtils.getWrapper(clazz).isInstance(value)) {
			return (T) value;
		}
		if (clazz.isArray()) {
			final Class<?> componentType = clazz.getComponentType();
			final Object source = value instanceof Collection<?> ? ((Collection<?>) value).toArray() : value;
			if (!source.getClass().isArray()) {
				final Object array = Array.newInstance(componentType, 1);
				Array.set(array, 0, cast(componentType, source));
				return (T) array;
			}
			final int length = Array.getLength(source);
			final Object array = Array.newInstance(componentType, length);
			for (int i = 0; i < length; i++) {
				Array.set(array, i, cast(componentType, Array.get(source, i)));
			}
			return (T) array;
		}
		final IConverter converter = lookup(value.getClass(), clazz);
		if (converter == null) {
			throw new ConvertException(new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, value.getClass(), clazz));
		}
		return converter.convertToType(clazz, value);
	}

	/**
	 * Converts a value to its string form, with the converter of its type, or the String
	 * converter when its type has none.
	 * 
	 * @param value Value to convert.
	 * @return the string form, null for null.
	 * @throws RuntimeUtilsException When the conversion fails.
	 */
	public String toString(Object value) {
		try {
			return cast(String.class, value);
		} catch (UtilsException e) {
			throw new RuntimeUtilsException(e);
		}
	}

	/**
	 * Converts a value to a type, as cast does, except that an array or a collection converted to
	 * a type that is neither an array nor a collection gives its first element converted (null
	 * when empty).
	 * 
	 * @param <T> Type to convert to.
	 * @param clazz Class of the type to convert to.
	 * @param value Value to convert.
	 * @return Converted value.
	 * @throws UtilsException When no converter is found or the conversion fails.
	 */
	public <T> T convert(Class<T> clazz, Object value) throws UtilsException {
		Object source = value;
		if (source != null && !clazz.isArray() && !Collection.class.isAssignableFrom(clazz)
				&& !MBeanUtils.getWrapper(clazz).isInstance(source)) {
			if (source.getClass().isArray()) {
				source = Array.getLength(source) == 0 ? null : Array.get(source, 0);
			} else if (source instanceof Collection<?>) {
				source = ((Collection<?>) source).isEmpty() ? null : ((Collection<?>) source).iterator().next();
			}
		}
		return cast(clazz, source);
	}

	/**
	 * Converts a string to a type.
	 * 
	 * @see #convert(Class, Object)
	 */
	public <T> T convert(Class<T> clazz, String value) throws UtilsException {
		return convert(clazz, (Object) value);
	}

	/**
	 * Converts strings to a type: to an array of it for an array type, else the first string.
	 * 
	 * @see #convert(Class, Object)
	 */
	public <T> T convert(Class<T> clazz, String[] values) throws UtilsException {
		return convert(clazz, (Object) values);
	}

	/**
	 * Returns the converter for a type: the one registered for the type, else for its nearest
	 * superclass, else for one of its interfaces. For an array type, the converter of its element
	 * type.
	 * 
	 * @param clazz Type.
	 * @return the converter, or null if none is found.
	 */
	public IConverter lookup(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		if (clazz.isArray()) {
			return lookup(MBeanUtils.getComponentType(clazz));
		}
		IConverter converter = converters.get(clazz);
		if (converter != null) {
			return converter;
		}
		if (clazz.isPrimitive()) {
			return converters.get(MBeanUtils.getWrapper(clazz));
		}
		for (Class<?> parent = clazz.getSuperclass(); parent != null && parent != Object.class; parent = parent.getSuperclass()) {
			if ((converter = converters.get(parent)) != null) {
				return converter;
			}
		}
		final Deque<Class<?>> interfaces = new ArrayDeque<Class<?>>();
		for (Class<?> parent = clazz; parent != null; parent = parent.getSuperclass()) {
			Collections.addAll(interfaces, parent.getInterfaces());
		}
		while (!interfaces.isEmpty()) {
			final Class<?> current = interfaces.poll();
			if ((converter = converters.get(current)) != null) {
				return converter;
			}
			Collections.addAll(interfaces, current.getInterfaces());
		}
		return null;
	}

	/**
	 * Returns the converter to convert from a type to another: for a String (or CharSequence)
	 * target, the converter of the source type, else the String converter; for any other target,
	 * the converter of the target type.
	 * 
	 * @param sourceType Source type.
	 * @param targetType Target type.
	 * @return the converter, or null if none is found.
	 */
	public IConverter lookup(Class<?> sourceType, Class<?> targetType) {
		if (targetType == String.class || targetType == CharSequence.class) {
			final IConverter converter = lookup(sourceType);
			return converter != null ? converter : lookup(String.class);
		}
		return lookup(targetType);
	}

	/**
	 * Registers a converter for each of its types, replacing the converters registered for them.
	 * 
	 * @param converter Converter.
	 */
	public void registerConverter(IConverter converter) {
		for (Class<?> type : converter.getTypes()) {
			converters.put(type, converter);
		}
	}

	/**
	 * Registers a converter for a type, replacing the one registered for it. A null converter
	 * removes the type's converter.
	 * 
	 * @param converter Converter, or null.
	 * @param clazz Type.
	 */
	public void registerConverter(IConverter converter, Class<?> clazz) {
		if (converter == null) {
			deregister(clazz);
		} else {
			converters.put(clazz, converter);
		}
	}

	/**
	 * Removes the converter registered for a type.
	 * 
	 * @param clazz Type.
	 */
	public void deregister(Class<?> clazz) {
		converters.remove(clazz);
	}

	/**
	 * Removes all converters and registers the default ones: strings, booleans, characters,
	 * numbers, dates, enums, classes and collections.
	 */
	public void registerDefaultConverters() {
		converters.clear();
		registerConverter(new StringConverter());
		registerConverter(new BooleanConverter());
		registerConverter(new CharacterConverter());
		registerConverter(new NumberConverter());
		registerConverter(new DateConverter());
		registerConverter(new EnumConverter());
		registerConverter(new ClassConverter());
		registerConverter(new CollectionConverter());
	}
}
