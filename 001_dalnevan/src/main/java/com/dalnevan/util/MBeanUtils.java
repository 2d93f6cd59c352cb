package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.IMethodInvoker;
import com.dalnevan.util.property.NoCacheArrayProvider;

import java.io.CharArrayWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.Cipher;

/**
 * Utils class. <br>
 * <br>
 * <div style="text-align: left;"><span
 * style="font-weight: bold;">Remarks: </span>
 * <p>
 * <ul>
 * <li>Default implicit packages imports will be :
 * <ul>
 * <li>the default package
 * <li>java.lang.*
 * <li>java.util.*
 * </ul>
 * <li>This class has to be thread-safe.
 * </ul>
 */
public final class MBeanUtils {

  /** Home logger. */
  private final static Log log = LogFactory.getLog(MBeanUtils.class);

  /** List of packages implicitly imported globally. not locally. */
  private static final LinkedHashSet<String> importedPackages = new LinkedHashSet<String>();

  /** Cache of the resolved classes indexed by their requested name. */
  private static final Map<String, Class<?>> classCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());

  /** Map from wrapper types to their corresponding primitive types. */
  private static final Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<Class<?>, Class<?>>();

  /** Map from primitive types to their corresponding wrapper types. */
  private static final Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<Class<?>, Class<?>>();

  /** The names of the primitive types / void. */
  private static final Map<String, Class<?>> primitiveClassesByName = new HashMap<String, Class<?>>();

  /** The default values for primitive types (and void). */
  private static final Map<Class<?>, Object> defaultPrimitiveValues = new HashMap<Class<?>, Object>();

  /** Map holding the known concrete Map classes (no interface). */
  private static final Map<Class<?>, Class<?>> mapConcreteTypes = new HashMap<Class<?>, Class<?>>();

  /** Holding the known Collection concrete classes (no interface). */
  private static final Map<Class<?>, Class<?>> collectionConcreteTypes = new HashMap<Class<?>, Class<?>>();

  /** The known JLS descriptors of primitive types. */
  private static final Map<String, String> primitiveToDescriptor = new HashMap<String, String>();

  /** The known JLS primitive type names indexed by descriptor. */
  private static final Map<String, String> descriptorToPrimitive = new HashMap<String, String>();

  /** The expiry date. */
  private static long licenceExpiry;

  // classes datas
  static {
    // Order inside this initializer matters. The descriptor and wrapper tables must exist before
    // their reverse maps are built, and the imported packages and concrete types must be
    // registered before ConfigDiscovery.load() and the licence check run.
    primitiveToDescriptor.put("int", "I");
    primitiveToDescriptor.put("boolean", "Z");
    primitiveToDescriptor.put("float", "F");
    primitiveToDescriptor.put("long", "J");
    primitiveToDescriptor.put("short", "S");
    primitiveToDescriptor.put("byte", "B");
    primitiveToDescriptor.put("double", "D");
    primitiveToDescriptor.put("char", "C");

    // Every descriptor is unique, so inverting gives a one-to-one map, e.g. "J" to "long".
    for (final Map.Entry<String, String> entry : primitiveToDescriptor.entrySet()) {
      descriptorToPrimitive.put(entry.getValue(), entry.getKey());
    }

    primitiveToWrapper.put(Boolean.TYPE, Boolean.class);
    primitiveToWrapper.put(Byte.TYPE, Byte.class);
    primitiveToWrapper.put(Character.TYPE, Character.class);
    primitiveToWrapper.put(Double.TYPE, Double.class);
    primitiveToWrapper.put(Float.TYPE, Float.class);
    primitiveToWrapper.put(Integer.TYPE, Integer.class);
    primitiveToWrapper.put(Long.TYPE, Long.class);
    primitiveToWrapper.put(Short.TYPE, Short.class);
    primitiveToWrapper.put(Void.TYPE, Void.class);

    // Every wrapper appears once, so inverting gives a one-to-one map. void is included:
    // Void.class maps to void.class.
    for (final Map.Entry<Class<?>, Class<?>> entry : primitiveToWrapper.entrySet()) {
      wrapperToPrimitive.put(entry.getValue(), entry.getKey());
    }

    defaultPrimitiveValues.put(Boolean.class, Boolean.FALSE);
    defaultPrimitiveValues.put(Byte.class, (byte) 0);
    defaultPrimitiveValues.put(Character.class, (char) 0);
    defaultPrimitiveValues.put(Double.class, 0d);
    defaultPrimitiveValues.put(Float.class, 0f);
    defaultPrimitiveValues.put(Integer.class, 0);
    defaultPrimitiveValues.put(Long.class, 0l);
    defaultPrimitiveValues.put(Short.class, (short) 0);
    defaultPrimitiveValues.put(Void.class, null);

    // Iterate over a copy, because each pass adds a primitive key to the map being read. This
    // relies on wrapperToPrimitive being filled above. Example: Integer.class gives int.class with
    // 0, and Void.class gives void.class with null.
    for (final Map.Entry<Class<?>, Object> entry : new HashMap<Class<?>, Object>(
        defaultPrimitiveValues).entrySet()) {
      defaultPrimitiveValues.put(getPrimitive(entry.getKey()), entry.getValue());
    }

    primitiveClassesByName.put("int", Integer.TYPE);
    primitiveClassesByName.put("boolean", Boolean.TYPE);
    primitiveClassesByName.put("float", Float.TYPE);
    primitiveClassesByName.put("long", Long.TYPE);
    primitiveClassesByName.put("short", Short.TYPE);
    primitiveClassesByName.put("byte", Byte.TYPE);
    primitiveClassesByName.put("double", Double.TYPE);
    primitiveClassesByName.put("char", Character.TYPE);
    primitiveClassesByName.put("void", Void.TYPE);

    // init of default known concrete types
    registerMapConcrete(Map.class, HashMap.class);
    registerMapConcrete(SortedMap.class, TreeMap.class);
    registerMapConcrete(ConcurrentMap.class, ConcurrentHashMap.class);

    registerCollectionConcrete(Iterable.class, ArrayList.class);
    registerCollectionConcrete(Collection.class, ArrayList.class);
    registerCollectionConcrete(List.class, ArrayList.class);
    registerCollectionConcrete(Set.class, HashSet.class);
    registerCollectionConcrete(Queue.class, LinkedList.class);
    registerCollectionConcrete(SortedSet.class, TreeSet.class);
    registerCollectionConcrete(AbstractSequentialList.class, LinkedList.class);
    // if present
    registerCollectionConcrete("java.util.Deque", "java.util.LinkedList");
    registerCollectionConcrete("java.util.concurrent.BlockingDeque",
        "java.util.concurrent.LinkedBlockingDeque");
    registerCollectionConcrete("java.util.concurrent.BlockingQueue",
        "java.util.concurrent.LinkedBlockingQueue");
    registerCollectionConcrete("java.util.NavigableSet", "java.util.TreeSet");
    registerCollectionConcrete("java.util.concurrent.TransferQueue",
        "java.util.concurrent.LinkedTransferQueue");

    // The default package comes first, so resolveClass tries the name as written before java.lang
    // and java.util. The LinkedHashSet keeps that order.
    registerImportedPackage("");
    registerImportedPackage("java.lang");
    registerImportedPackage("java.util");

    // initialization of tools
    ConfigDiscovery.load();

    // Zero means no expiry. It stays zero unless the decrypted licence text carries a "###"
    // suffix.
    licenceExpiry = 0;
    try {
      // security check
      final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(
              "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));
      final String s = new String(c.doFinal(LicenceHelper.LC2));
      if (!s.startsWith(LicenceHelper.LC1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      int idx;
      // Everything after the last "###" is read as epoch milliseconds. A value that is not a
      // number throws, and the generic catch below turns it into MRE_LICENCE_INVALID.
      if ((idx = s.lastIndexOf("###")) >= 0) {
        licenceExpiry = Long.parseLong(s.substring(idx + 3));
      }

      // The text between the first and last '|' of LC1 must be exactly "1.x". If LC1 has no '|',
      // the substring call throws, and that also ends as MRE_LICENCE_INVALID.
      if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1,
          LicenceHelper.LC1.lastIndexOf('|')))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
      }

      // Check the licence expiry now
      if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }

      LicenceHelper.printLicence(s);

    } catch (final LicenceException e) {
      throw e;
    } catch (final Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * Class constructor.
   * 
   */
  private MBeanUtils() {
    super();
  }

  // ----------------------------------------------------------------------- //
  /**
   * Returns the 'first' parameterer if not null. 'secondly', returns the second
   * parameter, which can be null.
   * 
   * @param <A>
   *          the parameter object type
   * @param a
   *          the first element
   * @param b
   *          the second element
   * @return the 'dominant' not null element or null
   */
  public static <A> A coalesce(final A a, final A b) {
    if (a == null) {
      return b;
    } else {
      return a;
    }
  }

  /**
   * Comparison of boolean values. false is less than true.
   * 
   * @param a
   *          the first boolean value
   * @param b
   *          the other boolean value
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static int comp(final boolean a, final boolean b) {
    // Boolean ordering puts false before true.
    return Boolean.valueOf(a).compareTo(Boolean.valueOf(b));
  }

  /**
   * Comparison of int values.
   * 
   * @param a
   *          the first int value
   * @param b
   *          the other int value
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static int comp(final int a, final int b) {
    // Explicit tests instead of a - b, which would wrap. Example: MIN_VALUE - 1 overflows to a
    // positive result.
    if (a < b) {
      return -1;
    } else if (a == b) {
      return 0;
    }
    return 1;
  }

  /**
   * Comparison of long values.
   * 
   * @param a
   *          the first long value
   * @param b
   *          the other long value
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static int comp(final long a, final long b) {
    // Explicit tests instead of a - b, which would wrap for extreme values.
    if (a < b) {
      return -1;
    } else if (a == b) {
      return 0;
    }
    return 1;
  }

  /**
   * Comparison of float values.
   * 
   * @param a
   *          the first float value
   * @param b
   *          the other float value
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static int comp(final float a, final float b) {
    return Float.compare(a, b);
  }

  /**
   * Comparison of double values.
   * 
   * @param a
   *          the first double value
   * @param b
   *          the other double value
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static int comp(final double a, final double b) {
    return Double.compare(a, b);
  }

  /**
   * Comparison of objects that implements {@link Comparable}. If either values
   * are <code>null</code>, <code>null</code> becomes less than a value whatever
   * the value.
   * 
   * @param <A>
   *          the comparable type
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static <A extends Comparable<? super A>> int comp(final A a, final A b) {
    return comp(a, b, true);
  }

  /**
   * Comparison of objects that implements {@link Comparable}. If either values
   * are <code>null</code>, <code>null</code> is less than a value if
   * 'nullFirst' is <code>true</code>, and greater otherwise.
   * 
   * @param <A>
   *          the comparable type
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @param nullFirst
   *          indicates if <code>null</code> values are less than defined ones.
   * @return &lt; 0 if a &lt; b, = 0 is the same
   */
  public static <A extends Comparable<? super A>> int comp(final A a, final A b, final boolean nullFirst) {
    // Identity covers two nulls, so null against null is 0 whatever nullFirst says.
    if (a == b) {
      return 0;
    } else if (a == null) {
      return nullFirst ? -1 : 1;
    } else if (b == null) {
      return nullFirst ? 1 : -1;
    } else {
      return a.compareTo(b);
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final int a, final int b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final long a, final long b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final boolean a, final boolean b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final char a, final char b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final byte a, final byte b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   */
  public static boolean eq(final short a, final short b) {
    if (a == b) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   * @see Double#compare(double, double)
   */
  public static boolean eq(final double a, final double b) {
    // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
    if (Double.compare(a, b) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal with a tolerance of few ulps
   * defined by a delta.<br>
   * <br>
   * From the java API : <i>the difference between NaN and itself is 0 +/-
   * delta, infinity has a delta of 0 with infinity, and everything else has a
   * delta of Infinity from everything else</i>.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @param delta
   *          the tolerance
   * @return <code>true</code> if the given primitive values represents
   *         appoximately the same value, and <code>false</code> otherwise.
   * @see Double#compare(double, double)
   */
  public static boolean eq(final double a, final double b, final double delta) {
    // Double.compare handles the NaN/NaN and infinity/infinity cases, where a - b is NaN. The sign
    // of delta is ignored. Example: eq(1.0, 1.05, -0.1) is true, and 0.0 against -0.0 is true
    // through the delta test.
    if (Double.compare(a, b) == 0 || Math.abs(a - b) <= Math.abs(delta)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal with a tolerance of few ulps
   * defined by a delta.<br>
   * <br>
   * From the java API : <i>the difference between NaN and itself is 0 +/-
   * delta, infinity has a delta of 0 with infinity, and everything else has a
   * delta of Infinity from everything else</i>.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @param delta
   *          the tolerance
   * @return <code>true</code> if the given primitive values represents
   *         appoximately the same value, and <code>false</code> otherwise.
   * @see Float#compare(float, float)
   */
  public static boolean eq(final float a, final float b, final float delta) {
    // Float.compare handles the NaN/NaN and infinity/infinity cases, where a - b is NaN. The sign
    // of delta is ignored.
    if (Float.compare(a, b) == 0 || Math.abs(a - b) <= Math.abs(delta)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if two primitive values are equal.
   * 
   * @param a
   *          the one primitive value.
   * @param b
   *          the other primitive value.
   * @return <code>true</code> if the given primitive values represents the same
   *         value, and <code>false</code> otherwise.
   * @see Float#compare(float, float)
   */
  public static boolean eq(final float a, final float b) {
    // Float.compare counts NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
    if (Float.compare(a, b) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tells if the given objects should be considered equivalent. If both
   * objects are <code>null</code>, the objects are considered equivalent. If a
   * single object is <code>null</code>, <code>false</code> is returned.
   * 
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @return <code>true</code> if the given objects should be considered
   *         equivalent, and <code>false</code> otherwise.
   */
  public static boolean eq(final Object a, final Object b) {
    return eq(a, b, false);
  }

  /**
   * Tells if the given objects should be considered equivalent. If both
   * objects are <code>null</code>, the objects are considered equivalent. If a
   * single object is <code>null</code>, the given 'nullEqualsIfNull'
   * parameter is returned.
   * 
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @param nullEqualsIfNull
   *          indicates if <code>null</code> values are considered equals
   * @return <code>true</code> if the given objects should be considered
   *         equivalent, and <code>false</code> otherwise.
   */
  public static boolean eq(final Object a, final Object b, final boolean nullEqualsIfNull) {
    // Identity covers both null and the same instance.
    if (a == b) {
      return true;
    } else if (a == null || b == null) {
      return nullEqualsIfNull;
    } else if (a.getClass().isArray() && b.getClass().isArray()) {
      return arraysEq(a, b, nullEqualsIfNull);
    } else {
      return a.equals(b);
    }
  }

  /**
   * Tells if the given array objects should be considered equivalent. If both
   * objects are <code>null</code>, the objects are considered equivalent. If a
   * single object is <code>null</code>, <code>false</code> is returned.
   * Otherwise the content of the arrays is compared.<br>
   * <br>
   * <i>As specified by {@link Double#equals(Object)}, this method considers
   * Double.NAN equal to itself, and 0.0d unequal to -0.0d.</i>
   * 
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @return <code>true</code> if the given objects should be considered
   *         equivalent, and <code>false</code> otherwise.
   */
  public static boolean arraysEq(final Object a, final Object b) {
    return eq(a, b, false);
  }

  /**
   * Tells if the given array objects should be considered equivalent. If both
   * objects are <code>null</code>, the objects are considered equivalent. If a
   * single object is <code>null</code>, the given 'nullEqualsIfNull'
   * parameter is returned. Otherwise the content of the arrays is compared.<br>
   * <br>
   * <i>As specified by {@link Double#equals(Object)}, this method considers
   * Double.NAN equal to itself, and 0.0d unequal to -0.0d.</i>
   * 
   * @param a
   *          the one object
   * @param b
   *          the other object
   * @param nullEqualsIfNull
   *          indicates if <code>null</code> values are considered equals
   * @return <code>true</code> if the given arrays should be considered
   *         equivalent, and <code>false</code> otherwise.
   */
  public static boolean arraysEq(final Object a, final Object b, final boolean nullEqualsIfNull) {
    if (a == b) {
      return true;
    } else if (a == null || b == null) {
      return nullEqualsIfNull;
    } else if (a.getClass().isArray() && b.getClass().isArray()) {

      if ((a.getClass().getComponentType().isPrimitive() || b.getClass().getComponentType().isPrimitive())
          && a.getClass() != b.getClass()) {
        throw new IllegalArgumentException("Incompatible arrays types.");
      }

      // Dispatch follows a's component type; the check above ensures that b has the same one
      // where it is primitive. Each primitive type needs its own Arrays.equals overload.
      if (short.class == a.getClass().getComponentType()) {
        return Arrays.equals((short[]) a, (short[]) b); // NO_UCD
      } else if (int.class == a.getClass().getComponentType()) {
        return Arrays.equals((int[]) a, (int[]) b); // NO_UCD
      } else if (long.class == a.getClass().getComponentType()) {
        return Arrays.equals((long[]) a, (long[]) b); // NO_UCD
      } else if (float.class == a.getClass().getComponentType()) {
        return Arrays.equals((float[]) a, (float[]) b); // NO_UCD
      } else if (double.class == a.getClass().getComponentType()) {
        return Arrays.equals((double[]) a, (double[]) b); // NO_UCD
      } else if (byte.class == a.getClass().getComponentType()) {
        return Arrays.equals((byte[]) a, (byte[]) b); // NO_UCD
      } else if (char.class == a.getClass().getComponentType()) {
        return Arrays.equals((char[]) a, (char[]) b); // NO_UCD
      } else if (boolean.class == a.getClass().getComponentType()) {
        return Arrays.equals((boolean[]) a, (boolean[]) b); // NO_UCD
      }
      // Nested arrays, including nested primitive arrays, are compared by content through
      // deepEquals. Example: new int[][]{{1}} equals another new int[][]{{1}}.
      if (a.getClass().getComponentType().isArray()) {
        return Arrays.deepEquals((Object[]) a, (Object[]) b);
      } else {
        return Arrays.equals((Object[]) a, (Object[]) b);
      }

    }

    // Reached only when both are non-null and at least one is not an array.
    throw new IllegalArgumentException("Arrays are expected.");
  }

  /**
   * Returns the primitive class for the given name.
   * 
   * @param primitiveName
   *          the primitive name
   * @return the class or null if unknown
   */
  public static Class<?> getPrimitiveClass(final String primitiveName) {
    return primitiveClassesByName.get(primitiveName);
  }

  /**
   * Returns the wrapper for the given primitive.
   * 
   * @param primitive
   *          the primitive
   * @return the wrapper or the given class itself if not a primitive.
   * @see #getPrimitive(Class)
   */
  public static Class<?> getWrapper(final Class<?> primitive) {
    // Non-primitive classes and null are returned unchanged. void maps to Void.class.
    if (primitive != null && primitive.isPrimitive()) {
      return primitiveToWrapper.get(primitive);
    } else {
      return primitive;
    }
  }

  /**
   * Returns the primitive for the given wrapper.
   * 
   * @param wrapper
   *          the wrapper
   * @return the primitive or <code>null</code> if not a wrapper.
   * @see #getWrapper(Class)
   */
  public static Class<?> getPrimitive(final Class<?> wrapper) {
    // Null for any class that is not a wrapper, primitives included.
    return wrapperToPrimitive.get(wrapper);
  }

  /**
   * Returns the default value of a given primitive type. Return null if not a
   * primitive type.
   * 
   * @param primitive
   *          the primitive type
   * @return the default value of a given primitive type or null.
   */
  public static Object getDefaultPrimitiveValue(final Class<?> primitive) {
    // Keys are both primitives and wrappers. Void and void map to null, the same result as for an
    // unknown class.
    return defaultPrimitiveValues.get(primitive);
  }

  /**
   * Adds a concrete implementation class for an interface or abstract class.
   * Specifying a concrete class prevents the
   * {@link MBeanUtils#instantiateConcrete} algorithm to tries to find a
   * suitable class through classes anc interfaces inheritance tree.
   * 
   * @param typeRegister
   *          the classes register
   * @param targetedType
   *          the targeted type (must be an interface or an abstract class)
   * @param concreteMap
   *          a concrete (not abstract or interface) implementation of the
   *          targeted type
   * @return the previous registered class key oriented or null
   */
  private static Class<?> putConcrete(final Map<Class<?>, Class<?>> typeRegister,
      final Class<?> targetedType, final Class<?> concreteMap) {

    // The key must be an interface or abstract class, and the value a concrete subtype of it. A
    // no-arg constructor is not checked here; its absence only shows up at instantiation.
    if (!targetedType.isInterface() && !Modifier.isAbstract(targetedType.getModifiers())) {
      throw new IllegalArgumentException(targetedType.getName()
          + " is not an interface or an abstract class.");
    }

    if (concreteMap.isInterface() || Modifier.isAbstract(concreteMap.getModifiers())) {
      throw new IllegalArgumentException(concreteMap.getName() + " is not a concrete.");
    }
    if (!targetedType.isAssignableFrom(concreteMap)) {
      throw new IllegalArgumentException(concreteMap.getName() + " is not an implementation of "
          + targetedType.getName() + '.');
    }

    // Registering the same type again replaces the earlier concrete class and returns it.
    return typeRegister.put(targetedType, concreteMap);
  }

  /**
   * Finds the closest implementation of given interface or abstract class using
   * type inference. Steps through implemented interfaces Warning : registered
   * Maps with abstract methods like all-in <code>SortedMap</code> like Maps
   * won't be taken into account.
   * 
   * @param typeRegister
   *          the classes register
   * @param targetedType
   *          the targeted type - interface or abstract class-
   * @return the closest implementation found or <code>null</code>
   */
  private static Class<?> findConcrete(final Map<Class<?>, Class<?>> typeRegister,
      final Class<?> targetedType) {

    // Concrete types are returned unchanged. Only interfaces and abstract classes are looked up in
    // the register.
    if (targetedType.isInterface() || Modifier.isAbstract(targetedType.getModifiers())) {
      Class<?> currentClass;
      // An exact registration for the target wins before any search.
      if ((currentClass = typeRegister.get(targetedType)) == null) {
        Class<?> currentType = targetedType;
        do {
          // For an interface getSuperclass() is null, and the HashMap lookup with a null key finds
          // nothing. The loop only continues while the current type is a Map subtype, so non-Map
          // targets get a single pass.
          currentType = currentType.getSuperclass();
          // A registered class that does not implement the target cannot be returned for it, so it
          // is discarded.
          if ((currentClass = typeRegister.get(currentType)) != null
              && !targetedType.isAssignableFrom(currentClass)) {
            currentClass = null;
          }
          if (currentClass == null) {
            for (final Class<?> interfaceType : targetedType.getInterfaces()) {
              if ((currentClass = typeRegister.get(interfaceType)) != null
                  && !targetedType.isAssignableFrom(currentClass)) {
                currentClass = null;
              } else {
                break;
              }
            }
          }
        } while (currentClass == null && currentType != null && Map.class.isAssignableFrom(currentType));
      }

      // This is the last resort: any registered concrete that implements the target. The register
      // is a HashMap, so when several match, the one picked does not follow registration order.
      if (currentClass == null) {
        for (final Class<?> defaultClass : typeRegister.values()) {
          if (targetedType.isAssignableFrom(defaultClass)) {
            currentClass = defaultClass;
            break;
          }
        }
      }

      return currentClass;
    }

    return targetedType;
  }

  /**
   * Warning : registered Maps with abstract methods like all-in
   * <code>SortedMap</code> like Maps won't be taken into account.
   * 
   * @param typeRegister
   *          the classes register
   * @param targetedType
   *          the targeted type
   * @return the map
   * @throws UtilsException
   *           thrown on instantiation error
   */
  private static Object instantiateConcrete(final Map<Class<?>, Class<?>> typeRegister,
      final Class<?> targetedType) throws UtilsException {

    try {
      final Class<?> currentClass;
      if ((currentClass = findConcrete(typeRegister, targetedType)) != null) {
        // Needs an accessible no-arg constructor on the found class.
        return currentClass.newInstance();
      } else {
        throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INCOMPATIBLE, targetedType,
            Map.class));
      }

    } catch (final InstantiationException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, targetedType
          .getName()), e);
    } catch (final IllegalAccessException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, targetedType
          .getName()), e);
    }
  }

  /**
   * Tries to register a concrete Map.
   * 
   * @param interfaceClassName
   *          interface name and full name
   * @param concreteClassName
   *          the concrete name and full name
   * @return <code>true</code> on success
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static boolean registerMapConcrete(final String interfaceClassName,
      final String concreteClassName) {
    try {
      // Class.forName also initialises both classes. Only a missing class yields false; an
      // IllegalArgumentException from putConcrete propagates.
      registerMapConcrete((Class) Class.forName(interfaceClassName), (Class) Class.forName(concreteClassName));
      return true;
    } catch (final ClassNotFoundException e) {
      log.debug("Safe registerMapConcrete failed", e);
      return false;
    }
  }

  /**
   * Adds a concrete implementation class for an Map interface. Specifying a
   * concrete class prevents the {@link MBeanUtils#instantiateConcrete}
   * algorithm to tries to find a suitable class through classes anc interfaces
   * inheritance tree.
   * 
   * @param <I>
   *          the returned interface
   * @param interfaceClass
   *          Map (Abstract) class
   * @param concreteClass
   *          concrete Map class to register
   * @return the previous registered class or null
   */
  @SuppressWarnings("unchecked")
  public static <I extends Map> Class<? extends I> registerMapConcrete(final Class<I> interfaceClass,
      final Class<? extends I> concreteClass) {
    return (Class<? extends I>) putConcrete(mapConcreteTypes, interfaceClass, concreteClass);
  }

  /**
   * Finds an implementation of given interface or abstract class using type
   * inference.<br>
   * Warning : registered Maps with abstract methods like all-in
   * <code>SortedMap</code> like Maps won't be taken into account.
   * 
   * @param <C>
   *          the type of the expected Map
   * @param interfaceClass
   *          interface or abstract class.
   * @return the closest implementation or <code>null</code>.
   */
  @SuppressWarnings("unchecked")
  public static <C extends Map> Class<? extends C> getMapConcrete(final Class<?> interfaceClass) {
    return (Class<? extends C>) findConcrete(mapConcreteTypes, interfaceClass);
  }

  /**
   * Instantiate a concrete if {@link MBeanUtils#registerMapConcrete}
   * registration has be done.
   * 
   * @param <C>
   *          the type of the expected Map
   * @param interfaceClass
   *          interface or abstract class.
   * @return the Map
   * @throws UtilsException
   *           thrown on instantiation error
   */
  @SuppressWarnings("unchecked")
  public static <C extends Map<?, ?>> C newMapInstance(final Class<?> interfaceClass) throws UtilsException {
    return (C) instantiateConcrete(mapConcreteTypes, interfaceClass);
  }

  /**
   * Tries to register a concrete collection.
   * 
   * @param interfaceClassName
   *          interface name and full name
   * @param concreteClassName
   *          the concrete name and full name
   * @return <code>true</code> if registration is done
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static boolean registerCollectionConcrete(final String interfaceClassName,
      final String concreteClassName) {
    try {
      // Only a missing class yields false; an IllegalArgumentException from putConcrete
      // propagates.
      registerCollectionConcrete((Class) Class.forName(interfaceClassName),
          (Class) Class.forName(concreteClassName));
      return true;
    } catch (final ClassNotFoundException e) {
      log.debug("Safe registerCollectionConcrete failed", e);
      return false;
    }
  }

  /**
   * Adds a concrete implementation class for an Collection interface.
   * Specifying a concrete class prevents the
   * {@link MBeanUtils#instantiateConcrete} algorithm to tries to find a
   * suitable class through classes anc interfaces inheritance tree.
   * 
   * @param <I>
   *          the returned interface
   * @param interfaceClass
   *          Collection (Abstract) class
   * @param concreteClass
   *          concrete Collection class to register
   * @return the previous registered class or null
   */
  @SuppressWarnings("unchecked")
  public static <I extends Iterable> Class<? extends I> registerCollectionConcrete(final Class<I> interfaceClass,
      final Class<? extends I> concreteClass) {
    return (Class<? extends I>) putConcrete(collectionConcreteTypes, interfaceClass, concreteClass);
  }

  /**
   * Finds an implementation of given interface or abstract class using type
   * inference.
   * 
   * @param <C>
   *          the type of the expected Collection
   * @param interfaceClass
   *          interface or abstract class.
   * @return the closest implementation or <code>null</code>.
   */
  @SuppressWarnings("unchecked")
  public static <C extends Collection> Class<? extends C> getCollectionConcrete(final Class<?> interfaceClass) {
    return (Class<? extends C>) findConcrete(collectionConcreteTypes, interfaceClass);
  }

  /**
   * Instantiate a concrete if {@link MBeanUtils#registerCollectionConcrete}
   * registration has be done.
   * 
   * @param <C>
   *          the type of the expected Collection
   * @param interfaceClass
   *          interface or abstract class.
   * @return the Collection
   * @throws UtilsException
   *           thrown on instantiation error
   */
  @SuppressWarnings("unchecked")
  public static <C extends Collection<?>> C newCollectionInstance(final Class<?> interfaceClass)
      throws UtilsException {
    return (C) instantiateConcrete(collectionConcreteTypes, interfaceClass);
  }

  /**
   * Tests if these are c1 and c2 can be considered equivalents. Returns true if
   * c1 and c2 contain each other or both of them are empty, and false
   * otherwise.
   * 
   * @param c1
   *          the first collection
   * @param c2
   *          the second collection
   * @return true if c1 and c2 are considered equivalents
   */
  public static boolean isCollectionsEquivalent(final Collection<?> c1, final Collection<?> c2) {

    // Null and empty are treated alike.
    final boolean e1 = c1 == null || c1.isEmpty();
    final boolean e2 = c2 == null || c2.isEmpty();

    if (e1 && e2) {
      return true;
    } else if (e1 ^ e2) {
      return false;
    } else {
      // Mutual containment ignores order and duplicate counts. Example: [a, a, b] is equivalent to
      // [b, a].
      if (c1.containsAll(c2) && c2.containsAll(c1)) {
        return true;
      }
      return false;
    }
  }

  /**
   * Convert the different associated values in a collection. An instantiation
   * is done according to concrete type registered via
   * {@link MBeanUtils#registerCollectionConcrete} If value is already a valid
   * instance of {@link Iterable} and <code>typeElement</code> parameter is
   * null, the input value is returned.
   * 
   * @param <C>
   *          the returned collection
   * @param <T>
   *          the elements type
   * @param typeCollection
   *          the conversion collection type
   * @param typeElement
   *          the element type to convert to
   * @param value
   *          the input value
   * @return the filled collection.
   * @throws UtilsException
   *           thrown on instantiation error
   */
  @SuppressWarnings("unchecked")
  public static <C extends Collection<T>, T> C convertToCollection(final Class<?> typeCollection,
      final Class<T> typeElement, final Object value) throws UtilsException {

    C c = null;

    if (value != null) {
      // The iterator is drained, so it cannot be read again afterwards.
      if (Iterator.class.isAssignableFrom(value.getClass())) {

        // With no target type, an ArrayList is used.
        c = typeCollection == null ? (C) new ArrayList<T>() : newCollectionInstance(typeCollection);
        while (((Iterator<?>) value).hasNext()) {
          c.add((T) ((Iterator<?>) value).next());
        }

      } else if (Enumeration.class.isAssignableFrom(value.getClass())) {

        c = typeCollection == null ? (C) new ArrayList<T>() : newCollectionInstance(typeCollection);

        while (((Enumeration<?>) value).hasMoreElements()) {
          c.add((T) ((Enumeration<?>) value).nextElement());
        }
      } else if (Iterable.class.isAssignableFrom(value.getClass())) {

        // With no element conversion and a compatible target type, the input itself is returned,
        // not a copy. Later changes to one are seen in the other.
        if (typeElement == null
            && (typeCollection == null || typeCollection.isAssignableFrom(value.getClass()))) {
          c = (C) value;
        } else {
          if (typeCollection == null) {
            // With no target type, a Collection is copied into a new instance of its own runtime
            // class, which needs a no-arg constructor. Any other Iterable goes into the concrete
            // type registered for Collection.
            c = Collection.class.isAssignableFrom(value.getClass()) ? (C) newInstance(value
                .getClass()) : newCollectionInstance(Collection.class);
          } else {
            c = newCollectionInstance(typeCollection);
          }

          for (final Object e : Iterable.class.cast(value)) {
            // We don't check the elements type...
            c.add(typeElement == null ? (T) e : (T) ConvertUtils.getDefaultInstance().cast(typeElement, e));
          }
        }

      } else if (value.getClass().isArray()) {

        // Array.get boxes primitive elements, e.g. an int[] yields Integer values.
        final int len = Array.getLength(value);

        c = typeCollection == null ? (C) new ArrayList<T>(len) : newCollectionInstance(typeCollection);
        for (int i = 0; i < len; i++) {
          c.add(typeElement == null ? (T) Array.get(value, i) : (T) ConvertUtils.getDefaultInstance().cast(typeElement, Array.get(value, i)));
        }

      } else {
        // Any other single value becomes a one-element collection.
        c = typeCollection == null ? (C) new ArrayList<T>(1) : newCollectionInstance(typeCollection);
        c.add(typeElement == null ? (T) value : (T) ConvertUtils.getDefaultInstance().cast(typeElement, value));
      }
    }

    // A null input gives null, not an empty collection.
    return c;
  }

  /**
   * Determines if an object is a {@link Map} instance. If <code>value</code> is
   * <code>null</code>, false is returned. If <code>value</code> class extends
   * {@link Map} class then the result is true, otherwise is false.
   * 
   * @param value
   *          the object to evaluate
   * @return true if <code>value</code> represents a {@link Map} instance or
   *         <code>value</code> class extends {@link Map} class, false
   *         otherwise.
   */
  public static boolean isMapInstance(final Object value) {
    if (value == null) {
      return false;
    }
    return isMapClass(value.getClass());
  }

  /**
   * Determines class compatibility with {@link Map} interface.
   * 
   * @param value
   *          the class to evaluate
   * @return true if <code>value</code> class extends {@link Map}
   *         interface/class otherwise false
   */
  public static boolean isMapClass(final Class<?> value) {
    if (value == null) {
      return false;
    }

    return Map.class.isAssignableFrom(value);
  }

  /**
   * Determines if an object is a {@link Collection} instance. If
   * <code>value</code> is <code>null</code>, false is returned. If
   * <code>value</code> class extends {@link Collection} class then the result
   * is true, otherwise is false.
   * 
   * @param value
   *          the object to evaluate
   * @param asCollection
   *          can array considered as collection
   * @return true if <code>value</code> represents a {@link Collection} instance
   *         or <code>value</code> class extends {@link Collection} class, false
   *         otherwise.
   */
  public static boolean isCollectionInstance(final Object value, final boolean asCollection) {
    if (value == null) {
      return false;
    }
    return isCollectionClass(value.getClass(), asCollection);
  }

  /**
   * Determines if a class is a {@link Collection} class. If
   * <code>value</code> is <code>null</code>, false is returned. If
   * <code>value</code> class extends {@link Collection} class then the result
   * is true, otherwise is false.
   * 
   * @param value
   *          the class to evaluate
   * @param asTable
   *          can array considered as collection
   * @return true if <code>value</code> represents a {@link Collection}
   *         interface or array, or implements {@link Collection} interface or
   *         array, false otherwise.
   */
  public static boolean isCollectionClass(final Class<?> value, final boolean asTable) {
    if (value == null) {
      return false;
    }

    // Arrays count as collections only when asTable is true.
    return Collection.class.isAssignableFrom(value) || (asTable && value.isArray());
  }

  /**
   * Determines if an object is a {@link List} instance. If
   * <code>value</code> is <code>null</code>, false is returned. If
   * <code>value</code> class extends {@link List} class then the result
   * is true, otherwise is false.
   * 
   * @param value
   *          the object to evaluate
   * @param asList
   *          can array considered as list
   * @return true if <code>value</code> represents a {@link List} instance
   *         or <code>value</code> class extends {@link List} class, false
   *         otherwise.
   */
  public static boolean isListInstance(final Object value, final boolean asList) {
    if (value == null) {
      return false;
    }
    return isListClass(value.getClass(), asList);
  }

  /**
   * Determines if a class is a {@link List} class. If
   * <code>value</code> is <code>null</code>, false is returned. If
   * <code>value</code> class extends {@link List} class then the result
   * is true, otherwise is false.
   * 
   * @param value
   *          the class to evaluate
   * @param arrayAsList
   *          can array considered as list
   * @return true if <code>value</code> represents a {@link List}
   *         interface or array, or implements {@link List} interface or
   *         array, false otherwise.
   */
  public static boolean isListClass(final Class<?> value, final boolean arrayAsList) {
    if (value == null) {
      return false;
    }

    // Arrays count as lists only when arrayAsList is true.
    return List.class.isAssignableFrom(value) || (arrayAsList && value.isArray());
  }


  /**
   * Registers a default package to import.
   * 
   * @param packageName
   *          the package name
   */
  public static void registerImportedPackage(final String packageName) {
    synchronized (importedPackages) {
      // A trailing dot is appended so that prefix + simple name forms a qualified name. Null and
      // "" both stand for the default package, and duplicates are ignored by the set.
      importedPackages.add(packageName == null || packageName.length() == 0 ? "" : packageName
          + '.');
    }
  }

  /**
   * Discover the class JLS name.
   * 
   * @param className
   *          the canonical or JLS class name
   * @return the JLS class name or null if the given name is null
   */
  public static String getJlsClassName(final String className) {

    String jlsClassName = className;

    if (className == null) {
      return null;
    }

    // Only canonical array names are rewritten. Example: "int[][]" becomes "[[I" and
    // "java.lang.String[]" becomes "[Ljava.lang.String;". Names already in JLS form, and non-array
    // names, are returned unchanged.
    if (className.endsWith("[]")) {

      final StringBuilder sb = new StringBuilder();
      String s = className;
      do {
        s = s.substring(0, s.length() - 2);
        sb.append('[');
      } while (s.endsWith("[]"));

      String oneChar;
      if ((oneChar = primitiveToDescriptor.get(s)) != null) {
        sb.append(oneChar);
      } else {
        sb.append('L').append(s).append(';');
      }
      jlsClassName = sb.toString();
    }

    return jlsClassName;
  }

  /**
   * Discover the class Canonical name.
   * 
   * @param className
   *          the JLS or canonical class name
   * @return the canonical class name or null if the given name is null
   */
  public static String getCanonicalClassName(final String className) {

    String canonicalClassName = className;

    if (className == null) {
      return null;
    }

    String s = className;
    int nb = 0;
    // One '[' per dimension. Example: "[[I" gives 2 dimensions and leaves "I".
    while (s.startsWith("[")) {
      nb++;
      s = s.substring(1);
    }

    if (nb <= 0) {
      return canonicalClassName;
    }

    // An object descriptor is stripped of its 'L' and its optional ';'. Example:
    // "[Ljava.lang.String;" becomes "java.lang.String[]".
    if (s.startsWith("L")) {
      s =
          s.substring(1, s.endsWith(";") ? s.length() - 1 : s.length());
    } else if (s.length() > 0) {
      s = descriptorToPrimitive.get(s.substring(0, 1));
    }

    final StringBuilder sb = new StringBuilder(s);
    for (int i = 0; i < nb; i++) {
      sb.append("[]");
    }
    canonicalClassName = sb.toString();

    return canonicalClassName;
  }

  /**
   * Insures precise loading of class. Works like
   * <code>Class.forName(className)</code> but tries to resolve <code>className</code>
   * through imported packages list.
   * 
   * @param className
   *          the canonical or JLS class name
   * @param asPrimitifWrapper
   *          replace any primitive by the corresponding wrapper
   * @return the class found
   * @throws UtilsException
   *           thrown if class not found
   */
  public static Class<?> forName(final String className, final boolean asPrimitifWrapper) throws UtilsException {

    final Class<?> primitif;
    // Primitive names are handled here because Class.forName cannot load them. Only bare names
    // match, so "int[]" still goes through resolveClass.
    if ((primitif = getPrimitiveClass(className)) != null) {
      if (asPrimitifWrapper) {
        return getWrapper(primitif);
      } else {
        return primitif;
      }
    }

    return resolveClass(className, null, null);
  }

  /**
   * Insures precise loading of class. Works like
   * <code>Class.forName(className)</code> but tries to resolve <code>className</code>
   * through imported packages list.
   * 
   * @param className
   *          the canonical or JLS class name
   * @param asPrimitifWrapper
   *          replace any primitive by the corresponding wrapper
   * @param init
   *          if the class should be initialized.
   * @return the class found
   * @throws UtilsException
   *           thrown if class not found
   */
  public static Class<?> forName(final String className, final boolean asPrimitifWrapper, final boolean init)
      throws UtilsException {

    final Class<?> primitif;
    if ((primitif = getPrimitiveClass(className)) != null) {
      if (asPrimitifWrapper) {
        return getWrapper(primitif);
      } else {
        return primitif;
      }
    }

    return resolveClass(className, init ? Boolean.TRUE : Boolean.FALSE, null);
  }

  /**
   * Insures precise loading of class. Works like
   * <code>Class.forName(className, init, ClassLoader)</code> but tries to
   * resolve <code>className</code> through imported packages list.
   * 
   * @param className
   *          the canonical or JLS class name
   * @param asPrimitifWrapper
   *          replace any primitive by the corresponding wrapper
   * @param init
   *          if the class should be initialized.
   * @param cl
   *          the associated class loader
   * @return the class found
   * @throws UtilsException
   *           thrown if class not found
   */
  public static Class<?> forName(final String className, final boolean asPrimitifWrapper, final boolean init,
      final ClassLoader cl) throws UtilsException {
    final Class<?> primitif;
    if ((primitif = getPrimitiveClass(className)) != null) {
      if (asPrimitifWrapper) {
        return getWrapper(primitif);
      } else {
        return primitif;
      }
    }

    return resolveClass(className, init ? Boolean.TRUE : Boolean.FALSE, cl);
  }

  /**
   * Resolves the internal class definition.
   * 
   * @param className
   *          the canonical or JLS class name
   * @param init
   *          if the class should be initialized, <code>null</code> meaning yes
   * @param classloader
   *          the class loader to use, or <code>null</code> for the default one
   * @return the class found
   * @throws UtilsException
   *           thrown if class not found
   */
  private static Class<?> resolveClass(final String className, final Boolean init, final ClassLoader classloader)
      throws UtilsException {

    Class<?> currentClass;

    // The cache key is the requested name alone. The first class loader and init flag used for a
    // name decide the class returned for that name on every later call.
    if ((currentClass = classCache.get(className)) == null) {
      // Iteration and the cache write happen under the same lock that registerImportedPackage
      // uses. This way a package added concurrently cannot break the iteration.
      synchronized (importedPackages) {
        for (final String pkgName : importedPackages) {
          try {
            if (classloader != null) {
              // Each imported package prefix is tried in order and the first load that succeeds
              // wins. Example: "String[]" with prefix "java.lang." becomes "[Ljava.lang.String;".
              currentClass = Class.forName(getJlsClassName(pkgName + className), init == null ? true
                  : init, classloader);
            } else {
              // A null init means initialise the class.
              currentClass =
                  ResourceLoader.loadClass(
                      MBeanUtils.getJlsClassName(pkgName + className), init == null ? true : init);
            }
            break;
          } catch (final Exception e) {
            continue;
          }
        }

        // Only reached when every package prefix failed. The name is then not cached, so a later
        // call tries again.
        if (currentClass == null) {
          throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INITIALIZATION, className));
        }

        classCache.put(className, currentClass);
      }
    }

    return currentClass;
  }

  /**
   * Instantiates an object of a given class.
   * 
   * @param <C>
   *          the connected object to return
   * @param clazz
   *          the class
   * @return an empty object of the given class
   * @throws UtilsException
   *           thrown on instantiation error.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <C> C advancedNewInstance(final Class<C> clazz) throws UtilsException {
    // Iterable is checked before Map, and arrays before plain classes. An array type gives an
    // empty array with the same dimension count, e.g. String[][] gives a String[0][].
    if (Iterable.class.isAssignableFrom(clazz)) {
      return clazz.cast(newCollectionInstance(clazz));
    } else if (Map.class.isAssignableFrom(clazz)) {
      return clazz.cast(newMapInstance(clazz));
    } else if (clazz.isArray()) {
      return (C) newArray(getComponentType(clazz), 0, getDimensionsCount(clazz));
    }
    return newInstance(clazz);
  }

  /**
   * Instantiates an object of a given class.
   * 
   * @param <T>
   *          the connected abstraction type
   * @param <C>
   *          the connected object to return
   * @param className
   *          the class
   * @param abstraction
   *          constraint interface, can be null
   * @return an empty object of the given class
   * @throws UtilsException
   *           thrown on instantiation error.
   */
  @SuppressWarnings("unchecked")
  public static <T, C extends T> C newInstance(final String className, final Class<T> abstraction)
      throws UtilsException {
    final Class<?> clazz;
    // Primitive names come back as wrapper classes. These have no no-arg constructor, so the
    // instantiation below then fails.
    clazz = forName(className, true);
    if (abstraction != null && !abstraction.isAssignableFrom(clazz)) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INCOMPATIBLE, className, abstraction
          .getName()));
    }
    return (C) newInstance(clazz);
  }

  /**
   * Instantiates an object of a given class.
   * 
   * @param <C>
   *          the connected object to return
   * @param clazz
   *          the class to give to create an instance
   * @return an empty object of the given class
   * @throws UtilsException
   *           thrown on instantiation error.
   */
  public static <C> C newInstance(final Class<C> clazz) throws UtilsException {
    if (clazz == null) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, "<null>"));
    }

    try {
      // Needs an accessible no-arg constructor.
      return clazz.newInstance();

    } catch (final InstantiationException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
    } catch (final IllegalAccessException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_CLASS_INSTANTIATION, clazz.getName()), e);
    }
  }

  /**
   * Calls a method on an object.
   * 
   * @param o
   *          the object
   * @param method
   *          the method
   * @return the resulting obtained
   * @throws UtilsException
   *           thrown on computing error
   */
  public static Object call(final Object o, final String method) throws UtilsException {
    return call(o, method, null, (Object[]) null);
  }

  /**
   * Calls a method on an object.
   * 
   * @param o
   *          the object
   * @param method
   *          the method
   * @param types
   *          the method parameters
   * @param params
   *          the method parameters values
   * @return the resulting obtained
   * @throws UtilsException
   *           thrown on computing error
   */
  public static Object call(final Object o, final String method, final Class<?>[] types, final Object... params)
      throws UtilsException {

    try {
      // getMethod finds only public methods, inherited ones included. Null types mean a
      // no-argument method. A null target throws NullPointerException, which is not wrapped.
      // Exceptions thrown by the method itself arrive as the cause of the
      // InvocationTargetException.
      return o.getClass().getMethod(method, types).invoke(o, params);
    } catch (final SecurityException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, o
          .getClass().getName()), e);
    } catch (final NoSuchMethodException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, o
          .getClass().getName()), e);
    } catch (final IllegalArgumentException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, o
          .getClass().getName()), e);
    } catch (final IllegalAccessException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, o
          .getClass().getName()), e);
    } catch (final InvocationTargetException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, o
          .getClass().getName()), e);
    }
  }

  /**
   * Calls a static method.
   * 
   * @param clazz
   *          the object
   * @param method
   *          the method
   * @return the resulting obtained
   * @throws UtilsException
   *           thrown on computing error
   */
  public static Object staticCall(final Class<?> clazz, final String method) throws UtilsException {
    return staticCall(clazz, method, null, (Object[]) null);
  }

  /**
   * Calls a static method.
   * 
   * @param clazz
   *          the object
   * @param method
   *          the method
   * @param types
   *          the method parameters
   * @param params
   *          the method parameters values
   * @return the resulting obtained
   * @throws UtilsException
   *           thrown on computing error
   */
  public static Object staticCall(final Class<?> clazz, final String method, final Class<?>[] types,
      final Object... params) throws UtilsException {

    try {
      // getDeclaredMethod sees only methods declared on clazz itself, not inherited ones.
      final Method m = clazz.getDeclaredMethod(method, types);
      if (!Modifier.isStatic(m.getModifiers())) {
        // A non-static match is reported through the same message as a missing method.
        throw new NoSuchMethodException("Method " + method + " is not static.");
      }
      return m.invoke(null, params);
    } catch (final SecurityException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, clazz
          .getName()), e);
    } catch (final NoSuchMethodException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, clazz
          .getName()), e);
    } catch (final IllegalArgumentException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, clazz
          .getName()), e);
    } catch (final IllegalAccessException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, clazz
          .getName()), e);
    } catch (final InvocationTargetException e) {
      throw new UtilsException(new MessageInfo(Messages.MRU_ERROR_ON_METHOD_ACCESS, method, clazz
          .getName()), e);
    }
  }

  /**
   * Returns generic parameters for a method.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param m
   *          the method
   * @return the parameters classes or null
   */
  public static Class<?>[] getGenericTypes(final Method m) {
    return resolveTypeArguments(m.getReturnType(), m.getGenericReturnType());
  }

  /**
   * Returns generic collection parameter type for a method parameter.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param m
   *          the method
   * @return the generic type of collection content class or null
   */
  public static Class<?> getGenericCollectionType(final Method m) {
    return resolveMethodGenericType(m, false, 0);
  }

  /**
   * Returns generic map parameter type for a method parameter.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param m
   *          the method
   * @return the generic type of collection content class or null
   */
  public static Class<?> getGenericMapValueType(final Method m) {
    return resolveMethodGenericType(m, true, 1);
  }

  /**
   * Returns generic map parameter type for a method parameter.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param m
   *          the method
   * @return the generic type of collection content class or null
   */
  public static Class<?> getGenericMapKeyType(final Method m) {
    return resolveMethodGenericType(m, true, 0);
  }

  /**
   * Returns generic parameters for a field.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param field
   *          the field
   * @return the parameters classes or null
   */
  public static Class<?>[] getGenericTypes(final Field field) {
    return resolveTypeArguments(field.getType(), field.getGenericType());
  }

  /**
   * Returns generic parameters for a field.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param field
   *          the field
   * @return the parameters classes or null
   */
  public static Class<?> getGenericCollectionType(final Field field) {
    return resolveFieldGenericType(field, false, 0);
  }

  /**
   * Returns generic map parameter type for a field parameter.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param field
   *          the field
   * @return the generic type of collection content class or null
   */
  public static Class<?> getGenericMapValueType(final Field field) {
    return resolveFieldGenericType(field, true, 1);
  }

  /**
   * Returns generic map parameter type for a field parameter.<br>
   * <br>
   * <b>hypothesis</b> : This method does not support instantiation assignability like :<br>
   * <code>class MyList&lt;K&gt; implements List&lt;K&gt;</code> where K class is not known.
   * 
   * @param field
   *          the field
   * @return the generic type of collection content class or null
   */
  public static Class<?> getGenericMapKeyType(final Field field) {
    return resolveFieldGenericType(field, true, 0);
  }

  /**
   * Resolves the generic type
   * 
   * @param m
   *          the method to check
   * @param isMap
   *          indicates if the container is a Map
   * @param position
   *          the type position
   * @return the generic parameter class
   */
  private static Class<?> resolveMethodGenericType(final Method m, final boolean isMap, final int position) {
    return resolveGenericElementType(m.getReturnType(), m.getGenericReturnType(), isMap, position);
  }

  /**
   * Resolves the generic type
   * 
   * @param field
   *          the field to check
   * @param isMap
   *          indicates if the container is a Map
   * @param position
   *          the type position
   * @return the generic parameter class
   */
  private static Class<?> resolveFieldGenericType(final Field field, final boolean isMap, final int position) {
    return resolveGenericElementType(field.getType(), field.getGenericType(), isMap, position);
  }
  
  /**
   * Retreives the arguments types.
   * @param member the member to resolve
   * @param genericType the type generic paramters
   * @return the arguments types or null
   */
  private static Class<?>[] resolveTypeArguments(final Class<?> member, final Type genericType) {
    Class<?>[] classes = null;

    // For an array the single result is its component type.
    if (member.isArray()) {
      classes = new Class[] { member.getComponentType() };
    } else if (genericType instanceof ParameterizedType) {

      final Type[] types = ((ParameterizedType) genericType).getActualTypeArguments();
      classes = new Class[types.length];
      for (int i = 0; i < types.length; i++) {
        final Type argument = types[i];
        // Only plain classes and wildcards whose first upper bound is a class are resolved. Type
        // variables and nested parameterized arguments leave a null entry; "?" resolves to Object.
        if (argument instanceof Class<?>) {
          classes[i] = (Class<?>) argument;
        } else if (argument instanceof WildcardType) {
          final Type[] bounds = ((WildcardType) argument).getUpperBounds();
          if (bounds != null && bounds.length > 0 && bounds[0] instanceof Class) {
            classes[i] = (Class<?>) bounds[0];
          }
        }
      }
    }
    // Null for a type that is neither an array nor parameterized, raw types included.
    return classes;
  }

  /**
   * Retreives the generic type.
   * 
   * @param member
   *          the class to check
   * @param genericType
   *          the generic type of the class to check
   * @param isMap
   *          is the container Map fashion
   * @param position
   *          the parameter position
   * @return the class or null if not able to
   */
  private static Class<?> resolveGenericElementType(final Class<?> member, final Type genericType, final boolean isMap,
      final int position) {
    
    Class<?> elementType = null;
    // Valid positions are 0 for a Collection, and 0 (key) or 1 (value) for a Map. Any other
    // combination leaves null.
    if ((!isMap && position == 0 && Collection.class.isAssignableFrom(member))
          || (isMap && position <= 1 && Map.class.isAssignableFrom(member))) {

      Type argument;
      if (genericType instanceof ParameterizedType) {
        final Type[] types = ((ParameterizedType) genericType).getActualTypeArguments();
        if (types.length > position) {
          argument = types[position];
          if (argument instanceof Class<?>) {
            elementType = (Class<?>) argument;
          } else if (argument instanceof WildcardType) {
            final Type[] bounds = ((WildcardType) argument).getUpperBounds();
            if (bounds != null && bounds.length > 0 && bounds[0] instanceof Class) {
              elementType = (Class<?>) bounds[0];
            }
          }
        }
      }
    }

    // is the container an array ?
    if (!isMap && position == 0 && member.isArray()) {
      elementType = member.getComponentType();
    }

    // Primitive element types come back as wrappers, e.g. int[] gives Integer. Null stays null.
    return getWrapper(elementType);
  }

  /**
   * A null argument loses to a non-null one. On a tie, b is returned.
   */
  public static <A extends Comparable<? super A>> A min(final A a, final A b) {
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    } else if (a.compareTo(b) < 0) {
      return a;
    } else {
      return b;
    }
  }

  /**
   * A null argument loses to a non-null one. On a tie, b is returned.
   */
  public static <A extends Comparable<? super A>> A max(final A a, final A b) {
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    } else if (a.compareTo(b) > 0) {
      return a;
    } else {
      return b;
    }
  }

  public static int computeHashCode(final Object o) {
    if (o == null) {
      return 0;
    } else if (o.getClass().isArray()) {
      return computeArrayHashCode(o);
    } else {
      return o.hashCode();
    }

  }

  public static int computeHashCodeNoOrder(final Collection<?> value) {
    int hash = 0;
    if (value != null && !value.isEmpty()) {
      for (final Object obj : value) {
        // A sum does not depend on iteration order and wraps silently on overflow. A null element
        // throws NullPointerException.
        hash += obj.hashCode();
      }
    }
    return hash;
  }

  public static int computeArrayHashCode(final Object o) {
    if (o == null) {
      return 0;
    } else if (!o.getClass().isArray()) {
      throw new IllegalArgumentException("An array is expected.");
    }

    // Each primitive component type needs its own Arrays.hashCode overload.
    if (short.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((short[]) o); // NO_UCD
    } else if (int.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((int[]) o); // NO_UCD
    } else if (long.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((long[]) o); // NO_UCD
    } else if (float.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((float[]) o); // NO_UCD
    } else if (double.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((double[]) o); // NO_UCD
    } else if (byte.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((byte[]) o); // NO_UCD
    } else if (char.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((char[]) o); // NO_UCD
    } else if (boolean.class == o.getClass().getComponentType()) {
      return Arrays.hashCode((boolean[]) o); // NO_UCD
    } else if (o.getClass().getComponentType().isArray()) {
      return Arrays.deepHashCode((Object[]) o);
    } else {
      return Arrays.hashCode((Object[]) o);
    }
  }

  /**
   * Returns the number of dimensions of an array
   * 
   * @param o
   *          the array to check
   * @return the number of dimensions or 0 if not an array
   */
  public static int getDimensionsCount(final Object o) {
    if (o == null) {
      return 0;
    }
    return getDimensionsCount(o.getClass());
  }

  /**
   * Returns the number of dimensions of an array
   * 
   * @param clazz
   *          the class of the array to check
   * @return the number of dimensions or 0 if not an array
   */
  public static int getDimensionsCount(final Class<?> clazz) {
    int nbDim = 0;
    if (clazz == null) {
      return nbDim;
    }
    if (clazz.isArray()) {
      // One per array level. Example: int[][] counts 2, and any non-array class counts 0.
      nbDim += 1 + getDimensionsCount(clazz.getComponentType());
    }
    return nbDim;
  }

  /**
   * Returns the class type of an array
   * 
   * @param clazz
   *          the class to check
   * @return the component class type
   */
  public static Class<?> getComponentType(final Class<?> clazz) {
    Class<?> componentType = clazz;
    // Unwraps every level. Example: int[][] gives int. A non-array class is returned as is, and
    // null stays null.
    while (componentType != null && componentType.isArray()) {
      componentType = componentType.getComponentType();
    }
    return componentType;
  }

  /**
   * Instantiates a Java array.
   * 
   * @param componentType
   *          the component type of the array
   * @param length
   *          the size of the first dimension of the array
   * @param nb
   *          the number of dimensions of the array
   * @return the built array
   */
  public static Object newArray(final Class<?> componentType, final int length, final int nb) {

    if (nb <= 0) {
      throw new IllegalArgumentException("Arrays must have at least one dimension.");
    }

    Class<?> c = componentType;
    // For several dimensions the inner array type is taken from a zero-length instance. Example:
    // newArray(String.class, 3, 2) returns a String[3][] whose rows are null.
    if (nb > 1) {
      // build the type of the inner arrays
      final int[] a = new int[nb - 1];
      Arrays.fill(a, 0);
      c = Array.newInstance(componentType, a).getClass();
    }
    return Array.newInstance(c, length);
  }

  /**
   * Returns the content size of a container. returns -1 if the size can't be
   * computed and null if the input is null.
   * 
   * @param content
   *          the input object
   * @return -1 is unknown, null if null, the size in other cases
   */
  public static Integer getContentSize(final Object content) {
    if (content != null) {

      // Known container types are counted directly. A reflective size() and then length() are only
      // tried after them.
      if (content.getClass().isArray()) {
        return Array.getLength(content);
      } else if (content instanceof Map<?, ?>) {
        return ((Map<?, ?>) content).size();
      } else if (content instanceof Collection<?>) {
        return ((Collection<?>) content).size();
      } else if (content instanceof CharSequence) {
        return ((CharSequence) content).length();
      }

      IMethodInvoker eval;
      if ((eval =
          ConfigDiscovery.getPropertyAccessCache().getStrictMethod(content, "size", Void.class)) != null) {
        try {
          // A failed call or a failed Integer conversion is swallowed, and the next way of
          // counting is tried.
          return ConvertUtils.getDefaultInstance()
              .cast(Integer.class,
                  eval.invoke(NoCacheArrayProvider.INSTANCE, content, (Object[]) null));
        } catch (final Exception e) {
        }
      }
      if ((eval =
          ConfigDiscovery.getPropertyAccessCache().getStrictMethod(content, "length", Void.class)) != null) {
        try {
          return ConvertUtils.getDefaultInstance().cast(
              Integer.class,
              eval.invoke(NoCacheArrayProvider.INSTANCE, content, (Object[]) null));
        } catch (final Exception e) {
        }
      }

      // No known way to count the elements.
      return Integer.valueOf(-1);
    }
    return null;
  }

  /**
   * Checks if the content of a container is empty. If is able to calculate,
   * {@link Boolean#TRUE} or {@link Boolean#FALSE} is returned. A <code>null</code>
   * value is returned if unknown, and {@link Boolean#TRUE} if input is null.
   * 
   * @param content
   *          the input object
   * @return <code>null</code> if unknown, the TRUE or FALSE in other cases
   */
  public static Boolean isContentEmpty(final Object content) {
    if (content != null) {

      // CharSequence is tested first, and Collection before Iterable, so isEmpty is used instead
      // of creating an iterator.
      if (CharSequence.class.isAssignableFrom(content.getClass())) {
        return ((CharSequence) content).length() == 0;
      } else if (Collection.class.isAssignableFrom(content.getClass())) {
        return ((Collection<?>) content).isEmpty();
      } else if (Iterable.class.isAssignableFrom(content.getClass())) {
        return !((Iterable<?>) content).iterator().hasNext();
      } else if (Map.class.isAssignableFrom(content.getClass())) {
        return ((Map<?, ?>) content).isEmpty();
      } else if (content.getClass().isArray()) {
        return Array.getLength(content) == 0;
      }

      IMethodInvoker eval;
      try {
        if ((eval =
            ConfigDiscovery.getPropertyAccessCache().getStrictMethod(content, "size", Void.class)) != null) {
          // A size() that does not return an Integer throws here; that is swallowed and length()
          // is tried next.
          return ((Integer) eval.invoke(NoCacheArrayProvider.INSTANCE, content, (Object[]) null)).intValue() == 0;
        }
      } catch (final Exception e) {
      }
      try {
        if ((eval =
            ConfigDiscovery.getPropertyAccessCache().getStrictMethod(content, "length", Void.class)) != null) {
          return ((Integer) eval.invoke(NoCacheArrayProvider.INSTANCE, content, (Object[]) null)).intValue() == 0;
        }
      } catch (final Exception e) {
      }
      try {
        if ((eval =
            ConfigDiscovery.getPropertyAccessCache()
                .getStrictMethod(content, "isEmpty", Void.class)) != null) {
          // isEmpty() is the last reflective attempt. Null means emptiness could not be
          // determined.
          return (Boolean) eval.invoke(NoCacheArrayProvider.INSTANCE, content, (Object[]) null);
        }
      } catch (final Exception e) {
      }

      return null;
    }
    // A null input counts as empty here, unlike getContentSize, which returns null for it.
    return Boolean.TRUE;
  }

  /**
   * Clears the content of a container, using a <code>clear</code> method if
   * the container type is not known.
   * 
   * @param container
   *          the input object
   * @return <code>true</code> if emptied
   */
  public static boolean clearContent(final Object container) throws UnsupportedOperationException {
    if (container != null) {

      // clear() on an unmodifiable collection or map throws UnsupportedOperationException, which
      // propagates. Failures of the reflective clear() below are swallowed and yield false.
      if (Collection.class.isAssignableFrom(container.getClass())) {
        ((Collection<?>) container).clear();
        return true;
      } else if (Map.class.isAssignableFrom(container.getClass())) {
        ((Map<?, ?>) container).clear();
        return true;
      } else if (StringBuffer.class.isAssignableFrom(container.getClass())) {
        ((StringBuffer) container).setLength(0);
        return true;
      } else if (StringBuilder.class.isAssignableFrom(container.getClass())) {
        ((StringBuilder) container).setLength(0);
        return true;
      } else if (StringWriter.class.isAssignableFrom(container.getClass())) {
        ((StringWriter) container).getBuffer().setLength(0);
        return true;
      } else if (CharArrayWriter.class.isAssignableFrom(container.getClass())) {
        ((CharArrayWriter) container).reset();
        return true;
      }

      IMethodInvoker eval;
      try {
        if ((eval =
            ConfigDiscovery.getPropertyAccessCache().getStrictMethod(container, "clear", Void.class)) != null) {
          eval.invoke(NoCacheArrayProvider.INSTANCE, container, (Object[]) null);
          return true;
        }
      } catch (final Exception e) {
      }

      return false;
    }
    return false;
  }

  /**
   * Insures precise loading of class. Works like {@link #forName(String, boolean)} but tries the
   * given imports before the imported packages list.
   * 
   * @param className
   *          the canonical or JLS class name
   * @param asPrimitifWrapper
   *          replace any primitive by the corresponding wrapper
   * @param imports
   *          the local imports, can be null
   * @return the class found
   * @throws UtilsException
   *           thrown if class not found
   */
  public static Class<?> forName(final String className, final boolean asPrimitifWrapper, final ImportHolder imports)
      throws UtilsException {
    if (imports != null && getPrimitiveClass(className) == null) {
      final Class<?> imported = imports.resolve(className);
      if (imported != null) {
        return imported;
      }
    }
    return forName(className, asPrimitifWrapper);
  }

  /**
   * @return the packages imported globally, without their trailing dot
   */
  public static Set<String> getImportedPackage() {
    final Set<String> result = new LinkedHashSet<String>();
    synchronized (importedPackages) {
      for (final String pkgName : importedPackages) {
        result.add(pkgName.isEmpty() ? pkgName : pkgName.substring(0, pkgName.length() - 1));
      }
    }
    return result;
  }

  /**
   * Counts the elements of a collection, a map or an array.
   * 
   * @param value
   *          the value
   * @return null for null, -1 for a value that holds no elements, else the number of elements
   */
  public static Integer getNumberOfElements(final Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Collection) {
      return ((Collection<?>) value).size();
    } else if (value instanceof Map) {
      return ((Map<?, ?>) value).size();
    } else if (value.getClass().isArray()) {
      return Array.getLength(value);
    }
    return -1;
  }

  /**
   * Imports local to a rule set, through which simple class names are resolved.
   */
  public interface ImportHolder {

    /**
     * @param importName
     *          the class or package name to import
     */
    void registerImport(String importName);

    /**
     * Checks that every import exists.
     * 
     * @param classLoader
     *          the class loader to check with, or null for the default one
     * @throws ImportValidationException
     *           on the first import that doesn't
     */
    void validate(ClassLoader classLoader) throws ImportValidationException;

    /**
     * @param className
     *          a simple or qualified class name, possibly an array
     * @return the class it names through these imports, or null
     */
    Class<?> resolve(String className);
  }

  /**
   * Common part of the class and package imports.
   */
  private abstract static class AbstractImportHolder implements ImportHolder {

    protected final Set<String> imports = new LinkedHashSet<String>();

    @Override
    public void registerImport(final String importName) {
      imports.add(importName);
    }

    protected static Class<?> load(final String className, final ClassLoader classLoader) {
      try {
        return classLoader == null ? ResourceLoader.loadClass(getJlsClassName(className), false)
            : Class.forName(getJlsClassName(className), false, classLoader);
      } catch (final ClassNotFoundException | LinkageError e) {
        return null;
      }
    }
  }

  /**
   * Imports of single classes: a.b.C lets C be named alone.
   */
  public static class ClassImportHolder extends AbstractImportHolder {

    @Override
    public void validate(final ClassLoader classLoader) throws ImportValidationException {
      for (final String importName : imports) {
        if (load(importName, classLoader) == null) {
          throw new ImportValidationException(this, importName);
        }
      }
    }

    @Override
    public Class<?> resolve(final String className) {
      // The simple name ends at the first dot or bracket, e.g. "C[]" or "C.Inner".
      int end = 0;
      while (end < className.length() && Character.isJavaIdentifierPart(className.charAt(end))) {
        end++;
      }
      final String simpleName = className.substring(0, end);
      for (final String importName : imports) {
        if (importName.endsWith('.' + simpleName)) {
          return load(importName.substring(0, importName.length() - simpleName.length()) + className, null);
        }
      }
      return null;
    }
  }

  /**
   * Imports of whole packages: with a.b imported, a.b.C can be named C.
   */
  public static class PackageImportHolder extends AbstractImportHolder {

    @Override
    public void validate(final ClassLoader classLoader) throws ImportValidationException {
      for (final String importName : imports) {
        if (!importName.matches("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*(\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)*")) {
          throw new ImportValidationException(this, importName);
        }
      }
    }

    @Override
    public Class<?> resolve(final String className) {
      for (final String importName : imports) {
        final Class<?> clazz = load(importName + '.' + className, null);
        if (clazz != null) {
          return clazz;
        }
      }
      return null;
    }
  }

  /**
   * Several import holders, tried in their order.
   */
  public static class ImportHolderCombiner implements ImportHolder {

    private final Collection<ImportHolder> holders;

    public ImportHolderCombiner(final Collection<ImportHolder> holders) {
      this.holders = holders;
    }

    @Override
    public void registerImport(final String importName) {
      throw new UnsupportedOperationException("Register the import in one of the combined holders");
    }

    @Override
    public void validate(final ClassLoader classLoader) throws ImportValidationException {
      for (final ImportHolder holder : holders) {
        holder.validate(classLoader);
      }
    }

    @Override
    public Class<?> resolve(final String className) {
      for (final ImportHolder holder : holders) {
        final Class<?> clazz = holder.resolve(className);
        if (clazz != null) {
          return clazz;
        }
      }
      return null;
    }
  }

  /**
   * An import that names no class or package.
   */
  public static class ImportValidationException extends UtilsException {

    private static final long serialVersionUID = 1L;

    private final transient ImportHolder holder;

    private final String importName;

    public ImportValidationException(final ImportHolder holder, final String importName) {
      super(new MessageInfo(Messages.MRU_CLASS_INITIALIZATION, importName));
      this.holder = holder;
      this.importName = importName;
    }

    public ImportHolder getHolder() {
      return holder;
    }

    public String getImportName() {
      return importName;
    }
  }
}
