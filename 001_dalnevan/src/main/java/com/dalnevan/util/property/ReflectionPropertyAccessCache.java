package com.dalnevan.util.property;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class ReflectionPropertyAccessCache implements IPropertyAccessCache {

  /**
   * the logger
   */
  private static final Log log = LogFactory.getLog(ReflectionPropertyAccessCache.class.getName());

  /**
   * the cache map for readMethods retrieved via reflection
   */
  private final ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>> readMethodCache = new ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>>();

  /**
   * the cache map for writeMethods retrieved via reflection
   */
  private final ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>> writeMethodCache = new ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>>();

  /**
   * the cache map for methods retrieved via reflection
   */
  private final ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>> strictMethodCache = new ConcurrentHashMap<Class<?>, Map<String, Map<Class<?>, IMethodInvoker>>>();

  /**
   * the cache map for fieldAccessors retrieved via reflection
   */
  private final ConcurrentHashMap<Class<?>, Map<String, IFieldAccessor>> fieldAccessorCache = new ConcurrentHashMap<Class<?>, Map<String, IFieldAccessor>>();
  private final ConcurrentHashMap<Field, IFieldAccessor> fieldAccessors = new ConcurrentHashMap<Field, IFieldAccessor>();
  private final ConcurrentHashMap<Method, IMethodInvoker> methodInvokers = new ConcurrentHashMap<Method, IMethodInvoker>();

  /**
   * the singleton instance
   */
  private final static ReflectionPropertyAccessCache instance = new ReflectionPropertyAccessCache();

  /**
   * the licence expiry time in milliseconds, 0 if the licence does not expire
   */
  private static long licenceExpiry = 0;

  static {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // Runs once when the class is initialised, before any lookup can be served. A
      // LicenceException thrown here leaves the class unusable: the first use fails with
      // ExceptionInInitializerError and later uses with NoClassDefFoundError. Because a static
      // initialiser cannot throw a checked exception, LicenceException must stay unchecked.
      PublicKey pbk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
      cipher.init(Cipher.DECRYPT_MODE, pbk);
      // The decrypted text must start with LicenceHelper.LC1, or the licence is rejected as
      // invalid.
      String licence = new String(cipher.doFinal(LicenceHelper.LC2));
      if (!licence.startsWith(LicenceHelper.LC1)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Text after the last "###" is the expiry in epoch milliseconds. Without the marker,
      // licenceExpiry stays 0, which means no expiry. A non-numeric tail throws
      // NumberFormatException, which is reported as an invalid licence.
      int dtSplitPos = licence.lastIndexOf("###");
      if (dtSplitPos >= 0) {
        licenceExpiry = Long.parseLong(licence.substring(dtSplitPos + 3));
      }
      // The version is the text between the first and the last '|' of LC1. For "a|1.x|b" this
      // gives "1.x". A malformed LC1 makes substring throw, which is reported as an invalid
      // licence.
      String licenceVersion = LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|'));
      if (!"1.x".equals(licenceVersion)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
      }
      // Compared against the wall clock, so moving the system time changes whether this check
      // passes.
      if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
      LicenceHelper.printLicence(licence);
    } catch (LicenceException e) {
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * Protected so subclasses can override buildMethodInvoker and buildFieldAccessor. getInstance
   * always returns this base class.
   */
  protected ReflectionPropertyAccessCache() {
  }

  public static ReflectionPropertyAccessCache getInstance() {
    return instance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getReadMethod(Object instance, String propertyId,
    Class<?> argType) {
    // A null instance gives null and leaves every cache untouched; the same holds for the other
    // Object overloads.
    if (instance == null) {
      return null;
    }
    return getReadMethod(instance.getClass(), propertyId, argType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getReadMethod(Class<?> clazz, String propertyId,
    Class<?> argType) {
    // Lookups are cached as class, then property id, then argument type, then invoker. A stored
    // null records a failed lookup, so containsKey tells "known missing" from "not yet resolved".
    // Hits avoid the lock; any miss goes to the synchronized resolver, which checks again.
    IMethodInvoker m;
    Map<String, Map<Class<?>, IMethodInvoker>> mm1;
    if ((mm1 = this.readMethodCache.get(clazz)) == null) {
      m = resolveReadMethod(clazz, propertyId, argType);
    } else {
      Map<Class<?>, IMethodInvoker> mm2;
      if ((mm2 = mm1.get(propertyId)) == null) {
        m = resolveReadMethod(clazz, propertyId, argType);
      } else {
        if ((m = mm2.get(argType)) == null) {
          if (mm2.containsKey(argType)) {
            m = null;
          } else {
            m = resolveReadMethod(clazz, propertyId, argType);
          }
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Get read method: " + propertyId + " in class: " + clazz
        + " : " + m);
    }
    return m;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getWriteMethod(Object instance, String propertyId,
    Class<?> paramType) {
    if (instance == null) {
      return null;
    }
    return getWriteMethod(instance.getClass(), propertyId, paramType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getWriteMethod(Class<?> clazz, String propertyId,
    Class<?> paramType) {
    IMethodInvoker m;
    Map<String, Map<Class<?>, IMethodInvoker>> mm1;
    if ((mm1 = this.writeMethodCache.get(clazz)) == null) {
      m = resolveWriteMethod(clazz, propertyId, paramType);
    } else {
      Map<Class<?>, IMethodInvoker> mm2;
      if ((mm2 = mm1.get(propertyId)) == null) {
        m = resolveWriteMethod(clazz, propertyId, paramType);
      } else {
        if ((m = mm2.get(paramType)) == null) {
          if (mm2.containsKey(paramType)) {
            m = null;
          } else {
            m = resolveWriteMethod(clazz, propertyId, paramType);
          }
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Get write method: " + propertyId + " in class: " + clazz
        + " : " + m);
    }
    return m;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getWriteMethodParamType(Object instance,
    String propertyId, Class<?> paramType) {
    if (instance == null) {
      return null;
    }
    return getWriteMethodParamType(instance.getClass(), propertyId, paramType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getWriteMethodParamType(Class<?> clazz, String propertyId,
    Class<?> paramType) {
    IMethodInvoker mi;
    if ((mi = getWriteMethod(clazz, propertyId, paramType)) == null) {
      return null;
    }
    Class<?>[] paramTypes = mi.getMethod().getParameterTypes();
    // With Void.class the setter takes only the value, at index 0. With any other type the setter
    // takes that type as a key, so the value is at index 1; for setItem(int, String) this returns
    // String.
    return paramTypes[Void.class.equals(paramType) ? 0 : 1];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getStrictMethod(Object instance, String methodId,
    Class<?> paramType) {
    if (instance == null) {
      return null;
    }
    return getStrictMethod(instance.getClass(), methodId, paramType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getStrictMethod(Class<?> clazz, String methodId,
    Class<?> paramType) {
    IMethodInvoker m;
    Map<String, Map<Class<?>, IMethodInvoker>> mm1;
    if ((mm1 = this.strictMethodCache.get(clazz)) == null) {
      m = resolveStrictMethod(clazz, methodId, paramType);
    } else {
      Map<Class<?>, IMethodInvoker> mm2;
      if ((mm2 = mm1.get(methodId)) == null) {
        m = resolveStrictMethod(clazz, methodId, paramType);
      } else {
        if ((m = mm2.get(paramType)) == null) {
          if (mm2.containsKey(paramType)) {
            m = null;
          } else {
            m = resolveStrictMethod(clazz, methodId, paramType);
          }
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Get strict method: " + methodId + " in class: " + clazz
        + " : " + m);
    }
    return m;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getStrictMethodParamType(Object instance, String methodId,
    Class<?> paramType) {
    if (instance == null) {
      return null;
    }
    return getStrictMethodParamType(instance.getClass(), methodId, paramType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getStrictMethodParamType(Class<?> clazz, String methodId,
    Class<?> paramType) {
    // Void.class stands for a no-argument method, so there is no parameter type to report.
    if (Void.class.equals(paramType)) {
      return null;
    }
    IMethodInvoker mi;
    if ((mi = getStrictMethod(clazz, methodId, paramType)) == null) {
      return null;
    }
    Class<?>[] paramTypes = mi.getMethod().getParameterTypes();
    return paramTypes[0];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getStrictMethod(Object instance, String methodId,
    Class<?>... paramTypes) {
    if (instance == null) {
      return null;
    }
    return getStrictMethod(instance.getClass(), methodId, paramTypes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IMethodInvoker getStrictMethod(Class<?> clazz, String methodId,
    Class<?>... paramTypes) {
    // Null, empty and one-element type lists go through the cached single-type path. Lookups with
    // two or more types are never cached.
    if (paramTypes == null || paramTypes.length == 0) {
      return getStrictMethod(clazz, methodId, Void.class);
    }
    if (paramTypes.length == 1) {
      return getStrictMethod(clazz, methodId, paramTypes[0]);
    }
    IMethodInvoker mi = null;
    try {
      try {
        // An exact public match, inherited ones included, is tried first. If it fails, the
        // declared-method scan below is used, which also sees non-public methods.
        mi = getMethodInvoker(clazz.getMethod(methodId, paramTypes));
      } catch (Exception e) {
      }
    } catch (Exception e) {
    }
    if (mi == null) {
      mi = findMethodByParamTypes(clazz, methodId, paramTypes);
    }
    return mi;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IFieldAccessor getStrictField(Object instance, String fieldId) {
    if (instance == null) {
      return null;
    }
    return getStrictField(instance.getClass(), fieldId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IFieldAccessor getStrictField(Class<?> clazz, String fieldId) {
    IFieldAccessor f;
    Map<String, IFieldAccessor> fm;
    if ((fm = this.fieldAccessorCache.get(clazz)) == null) {
      f = resolveField(clazz, fieldId);
    } else {
      if ((f = fm.get(fieldId)) == null) {
        if (fm.containsKey(fieldId)) {
          f = null;
        } else {
          f = resolveField(clazz, fieldId);
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Get strict field: " + fieldId + " in class: " + clazz + " : "
        + f);
    }
    return f;
  }

  /**
   * Retrieve the getter for the specified property given by property id
   * 
   * @param clazz
   *          the class in which to look for
   * @param propertyId
   *          the property id
   * @param argType
   *          the argument type of the getter, Void.class for none
   */
  @SuppressWarnings("unchecked")
  private synchronized IMethodInvoker resolveReadMethod(Class<?> clazz,
    String propertyId, Class<?> argType) {
    Map<String, Map<Class<?>, IMethodInvoker>> mm1 = this.readMethodCache.get(clazz);
    IMethodInvoker m = null;
    if (mm1 == null) {
      mm1 = Collections.synchronizedMap(new HashMap<String, Map<Class<?>, IMethodInvoker>>());
      this.readMethodCache.put(clazz, mm1);
    }
    Map<Class<?>, IMethodInvoker> mm2;
    if ((mm2 = mm1.get(propertyId)) == null) {
      mm2 = Collections.synchronizedMap(new HashMap<Class<?>, IMethodInvoker>());
      mm1.put(propertyId, mm2);
    }
    // Resolution order is getX(type), then getX with MBeanUtils.getPrimitive(type) if that is
    // non-null, then the same two tries for isX. After that comes a name-and-arity scan for getX
    // and then isX. Here argType is the getter's argument type, and Void.class means a getter
    // with no arguments.
    if (!mm2.containsKey(argType)) {
      String getterId = this.toGetter(propertyId);
      if (log.isDebugEnabled()) {
        log.debug("Retrieving getter: " + getterId + " for property:"
          + propertyId + " in class: " + clazz + " with argument "
          + argType + '.');
      }
      try {
        if (Void.class.equals(argType)) {
          m = getMethodInvoker(clazz.getMethod(getterId));
        } else {
          try {
            m = getMethodInvoker(clazz.getMethod(getterId,
              new Class[] { argType }));
          } catch (Exception e) {
            // getMethod fails for a type with no exact match, so the lookup is retried with the
            // class MBeanUtils.getPrimitive maps it to.
            if (MBeanUtils.getPrimitive(argType) != null) {
              m = getMethodInvoker(clazz.getMethod(getterId,
                new Class[] { MBeanUtils.getPrimitive(argType) }));
            }
          }
        }
      } catch (Exception e) {
      }
      if (m == null) {
        getterId = this.toBooleanGetter(propertyId);
        if (log.isDebugEnabled()) {
          log.debug("Retrieving boolean getter: " + getterId
            + " for property:" + propertyId + " in class: " + clazz
            + " with argument " + argType + '.');
        }
        try {
          if (Void.class.equals(argType)) {
            m = getMethodInvoker(clazz.getMethod(getterId));
          } else {
            try {
              m = getMethodInvoker(clazz.getMethod(getterId,
                new Class[] { argType }));
            } catch (Exception e) {
              if (MBeanUtils.getPrimitive(argType) != null) {
                m = getMethodInvoker(clazz.getMethod(getterId,
                  new Class[] { MBeanUtils.getPrimitive(argType) }));
              }
            }
          }
        } catch (Exception e) {
        }
        if (m == null) {
          m = findMethodByNameAndArity(clazz, this.toGetter(propertyId),
            0, argType);
        }
        if (m == null) {
          m = findMethodByNameAndArity(clazz,
            this.toBooleanGetter(propertyId), 0, argType);
        }
      }
      if (m == null && log.isDebugEnabled()) {
        log.debug("No getter found for property:" + propertyId + " in class: " + clazz
          + " with argument " + argType + '.');
      }
      // The result is cached even when it is null, so a missing getter is looked up only once per
      // class, property and type.
      mm2.put(argType, m);
    } else {
      // use cache (even if null), to avoid unnecessary lookup
      m = mm2.get(argType);
    }
    return m;
  }

  /**
   * Retrieve the setter for the specified property given by property id
   * 
   * @param clazz
   *          the class in which to look for
   * @param propertyId
   *          the property id
   * @param paramType
   *          the param type
   */
  @SuppressWarnings("unchecked")
  private synchronized IMethodInvoker resolveWriteMethod(Class<?> clazz,
    String propertyId, Class<?> paramType) {
    Map<String, Map<Class<?>, IMethodInvoker>> mm1 = this.writeMethodCache.get(clazz);
    IMethodInvoker m = null;
    if (mm1 == null) {
      mm1 = Collections.synchronizedMap(new HashMap<String, Map<Class<?>, IMethodInvoker>>());
      this.writeMethodCache.put(clazz, mm1);
    }
    Map<Class<?>, IMethodInvoker> mm2;
    if ((mm2 = mm1.get(propertyId)) == null) {
      mm2 = Collections.synchronizedMap(new HashMap<Class<?>, IMethodInvoker>());
      mm1.put(propertyId, mm2);
    }
    if (!mm2.containsKey(paramType)) {
      String setterId = this.toSetter(propertyId);
      if (log.isDebugEnabled()) {
        log.debug("Retrieving setter: " + setterId + " for property:"
          + propertyId + " in class: " + clazz + " with argument "
          + paramType + '.');
      }
      try {
        IMethodInvoker getterMethod;
        // The setter's parameter type comes from the matching getter's return type. The getter
        // taking the same argument is tried first, then the no-argument getter. Reentering
        // getReadMethod is allowed because both resolvers lock the same instance.
        if ((getterMethod = getReadMethod(clazz, propertyId, paramType)) == null && !Void.class.equals(paramType)) {
          getterMethod = getReadMethod(clazz, propertyId, Void.class);
        }
        if (getterMethod != null) {
          m = getMethodInvoker(clazz.getMethod(setterId, new Class[] { getterMethod.getMethod().getReturnType() }));
        }
      } catch (Exception e) {
      }
      if (m == null) {
        // With Void.class this looks for setX with exactly one parameter. With any other type it
        // looks for setX with two parameters whose first one is compatible with paramType.
        m = findMethodByNameAndArity(clazz, this.toSetter(propertyId), 1, paramType);
      }
      if (m == null && log.isDebugEnabled()) {
        log.debug("No setter found for property:" + propertyId + " in class: "
          + clazz + " with argument " + paramType + '.');
      }
      mm2.put(paramType, m);
    } else {
      // use cache (even if null), to avoid unnecessary lookup
      m = mm2.get(paramType);
    }
    return m;
  }

  /**
   * Retrieve the method for the specified method given by method id
   * 
   * @param clazz
   *          the class in which to look for
   * @param methodId
   *          the method id
   * @param paramType
   *          the param type
   */
  @SuppressWarnings("unchecked")
  private synchronized IMethodInvoker resolveStrictMethod(Class<?> clazz, String methodId, Class<?> paramType) {
    Map<String, Map<Class<?>, IMethodInvoker>> mm1 = this.strictMethodCache.get(clazz);
    IMethodInvoker m = null;
    if (mm1 == null) {
      mm1 = Collections.synchronizedMap(new HashMap<String, Map<Class<?>, IMethodInvoker>>());
      this.strictMethodCache.put(clazz, mm1);
    }
    Map<Class<?>, IMethodInvoker> mm2;
    if ((mm2 = mm1.get(methodId)) == null) {
      mm2 = Collections.synchronizedMap(new HashMap<Class<?>, IMethodInvoker>());
      mm1.put(methodId, mm2);
    }
    if (!mm2.containsKey(paramType)) {
      if (log.isDebugEnabled()) {
        log.debug("Retrieving method: " + methodId + " in class: " + clazz
          + " with argument " + paramType + '.');
      }
      try {
        if (Void.class.equals(paramType)) {
          m = getMethodInvoker(clazz.getMethod(methodId));
        } else {
          try {
            m = getMethodInvoker(clazz.getMethod(methodId, new Class[] { paramType }));
          } catch (Exception e) {
            if (MBeanUtils.getPrimitive(paramType) != null) {
              m = getMethodInvoker(clazz.getMethod(methodId, new Class[] { MBeanUtils.getPrimitive(paramType) }));
            }
          }
        }
      } catch (Exception e) {
      }
      if (m == null) {
        // With Void.class only a no-argument method of this name matches; otherwise only a
        // one-parameter method does.
        m = findMethodByNameAndArity(clazz, methodId, 0, paramType);
      }
      if (m == null && log.isDebugEnabled()) {
        log.debug("No method '" + methodId + "' in class: " + clazz + " with argument " + paramType + '.');
      }
      mm2.put(paramType, m);
    } else {
      // use cache (even if null), to avoid unnecessary lookup
      m = mm2.get(paramType);
    }
    return m;
  }

  /**
   * Retrieve the field for the specified field given by field id
   * 
   * @param clazz
   *          the class in which to look for
   * @param fieldId
   *          the field id
   */
  @SuppressWarnings("unchecked")
  private synchronized IFieldAccessor resolveField(Class<?> clazz,
    String fieldId) {
    Map<String, IFieldAccessor> fm = this.fieldAccessorCache.get(clazz);
    IFieldAccessor f = null;
    if (fm == null) {
      fm = Collections.synchronizedMap(new HashMap<String, IFieldAccessor>());
      this.fieldAccessorCache.put(clazz, fm);
    }
    if (!fm.containsKey(fieldId)) {
      if (log.isDebugEnabled()) {
        log.debug("Retrieving field: " + fieldId + " in class: " + clazz
          + '.');
      }
      try {
        // getField finds public fields, inherited ones included. findDeclaredField then also finds
        // non-public fields by walking the superclasses.
        f = getFieldAccessor(clazz.getField(fieldId));
      } catch (Exception e) {
      }
      if (f == null) {
        f = findDeclaredField(clazz, fieldId);
      }
      if (f == null && log.isDebugEnabled()) {
        log.debug("No field '" + fieldId + "' in class: " + clazz + '.');
      }
      fm.put(fieldId, f);
    } else {
      // use cache (even if null), to avoid unnecessary lookup
      f = fm.get(fieldId);
    }
    return f;
  }

  /**
   * Find a declared field on the specified class for the specified name
   * 
   * @param clazz
   *          the class to inspect recursively
   * @param fieldId
   *          the field id
   * 
   * @return the field accessor or null
   */
  private IFieldAccessor findDeclaredField(Class<?> clazz, String fieldId) {
    IFieldAccessor f = null;
    try {
      f = getFieldAccessor(clazz.getDeclaredField(fieldId));
    } catch (Exception ex) {
      // field not found
    }
    if (f == null) {
      // search up class hierarchy
      Class<?> superClass = clazz.getSuperclass();
      // Stops after Object, whose superclass is null. Fields declared in interfaces are not
      // reached by this walk.
      if (superClass != null) {
        // recursive upward search
        f = findDeclaredField(superClass, fieldId);
      }
    }
    return f;
  }

  /**
   * Find a method on the specified class for the specified name and argument type
   * 
   * @param clazz
   *          the class to inspect recursively
   * @param methodId
   *          the method name
   * @param argCount
   *          the argument count, not counting the argType argument
   * @param argType
   *          the argument type, Void.class for no argument
   * 
   * @return the method invoker or null
   */
  private IMethodInvoker findMethodByNameAndArity(Class<?> clazz, String methodId, int argCount, Class<?> argType) {
    boolean match;
    // objClass is the alternate form of argType used by the compatibility test: the class
    // MBeanUtils.getPrimitive gives, otherwise the one MBeanUtils.getWrapper gives.
    Class<?> objClass = MBeanUtils.getPrimitive(argType);
    if (objClass == null) {
      objClass = MBeanUtils.getWrapper(argType);
    }
    Class<?> paramClass;
    try {
      while (clazz != null) {
        // getDeclaredMethods returns methods in no particular order, so among overloads with the
        // same name, the first compatible one found wins. Subclasses are searched before their
        // superclasses.
        Method[] ms = clazz.getDeclaredMethods();
        for (int i = 0, imax = ms.length; i < imax; i++) {
          Method m = ms[i];
          if (m.getName().equals(methodId)) {
            if (Void.class.equals(argType) && m.getParameterTypes().length == argCount) {
              return getMethodInvoker(m);
            }
            if (!Void.class.equals(argType) && m.getParameterTypes().length == argCount + 1) {
              paramClass = m.getParameterTypes()[0];
              paramClass = MBeanUtils.getWrapper(paramClass);
              // Only the first parameter is compared. It matches if either class is assignable
              // from the other, tried with argType and with objClass, after the declared parameter
              // has gone through MBeanUtils.getWrapper.
              match = paramClass.isAssignableFrom(argType)
                || argType.isAssignableFrom(paramClass)
                || paramClass.isAssignableFrom(objClass)
                || objClass.isAssignableFrom(paramClass);
              if (match) {
                return getMethodInvoker(m);
              }   
            }
          }
        }
        clazz = clazz.getSuperclass();
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Find a method on the specified class for the specified name and param types
   * 
   * @param clazz
   *          the class to inspect recursively
   * @param methodId
   *          the method name
   * @param argTypes
   *          the argument types
   * 
   * @return the method invoker or null
   */
  private IMethodInvoker findMethodByParamTypes(Class<?> clazz, String methodId, Class<?>... argTypes) {
    boolean match;
    Class<?>[] paramClasses = null;
    if (argTypes != null) {
      paramClasses = new Class<?>[argTypes.length];
      for (int i = 0; i < argTypes.length; i++) {
        paramClasses[i] = MBeanUtils.getPrimitive(argTypes[i]);
        if (paramClasses[i] == null) {
          paramClasses[i] = MBeanUtils.getWrapper(argTypes[i]);
        }
      }
    }
    Class<?> paramClass;
    try {
      while (clazz != null) {
        Method[] ms = clazz.getDeclaredMethods();
        for (int i = 0, imax = ms.length; i < imax; i++) {
          Method m = ms[i];
          if (m.getName().equals(methodId)) {
            if ((argTypes == null || argTypes.length == 0) && m.getParameterTypes().length == 0) {
              return getMethodInvoker(m);
            }
            // A candidate must have as many parameters as argTypes has entries.
            if (m.getParameterTypes().length == argTypes.length) {
              match = true;
              for (int j = 0; j < argTypes.length; j++) {
                paramClass = MBeanUtils.getWrapper(m.getParameterTypes()[j]);
                match &= (paramClass.isAssignableFrom(argTypes[j]) || argTypes[j].isAssignableFrom(paramClass) || paramClass.isAssignableFrom(paramClasses[j]) || paramClasses[j].isAssignableFrom(paramClass));
              }
              if (match) {
                return getMethodInvoker(m);
              }
            }
          }
        }
        clazz = clazz.getSuperclass();
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Converts a java bean property name into the corresponding getter method id
   * 
   * @param prop
   *          a java bean property name
   * @return the getter method id (prop with first character as upper case prefixed with get)
   */
  public String toGetter(String prop) {
    // The first letter is upper-cased unless the second letter is already upper case, following
    // the JavaBeans rule. "name" gives "getName", "x" gives "getX", "URL" gives "getURL" and
    // "xPos" gives "getxPos". An empty name throws StringIndexOutOfBoundsException.
    if (prop.length() <= 1 || prop.charAt(1) < 'A' || prop.charAt(1) > 'Z') {
      prop = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    }
    StringBuilder sb = new StringBuilder("get");
    sb.append(prop);
    return sb.toString();
  }

  /**
   * Converts a java bean property name into the corresponding boolean getter method id
   * 
   * @param prop
   *          a java bean property name
   * @return the boolean getter method id (prop with first character as upper case prefixed with is)
   */
  public String toBooleanGetter(String prop) {
    // The same capitalisation rule as toGetter applies: "active" gives "isActive".
    if (prop.length() <= 1 || prop.charAt(1) < 'A' || prop.charAt(1) > 'Z') {
      prop = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    }
    StringBuilder sb = new StringBuilder("is");
    sb.append(prop);
    return sb.toString();
  }

  /**
   * Converts a java bean property name into the corresponding setter method id
   * 
   * @param prop
   *          a java bean property name
   * @return the setter method id (prop with first character as upper case prefixed with set)
   */
  public String toSetter(String prop) {
    // The same capitalisation rule as toGetter applies: "name" gives "setName".
    if (prop.length() <= 1 || prop.charAt(1) < 'A' || prop.charAt(1) > 'Z') {
      prop = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    }
    StringBuilder sb = new StringBuilder("set");
    sb.append(prop);
    return sb.toString();
  }

  /**
   * Returns the cached field accessor for the given field, creating it if needed
   */
  public final IFieldAccessor getFieldAccessor(Field field) {
    IFieldAccessor fa;
    // This path does not lock. Only a fass takes the lock, and cacheFieldAccessor checks again, so
    // each Field gets a single accessor.
    return (fa = fieldAccessors.get(field)) == null ? cacheFieldAccessor(field) : fa;
  }

  /**
   * Returns the cached method invoker for the given method, creating it if needed
   */
  public final IMethodInvoker getMethodInvoker(Method method) {
    IMethodInvoker mi;
    // This path does not lock. Only a miss takes the lock, and cacheMethodInvoker checks again, so
    // each Method gets a single invoker even under concurrent first use.
    return (mi = methodInvokers.get(method)) == null ? cacheMethodInvoker(method) : mi;
  }

  /**
   * Cache a method invoker
   * 
   * @param method
   *          the reflection-based method
   * @return the cached MethodInvoker
   */
  private synchronized IMethodInvoker cacheMethodInvoker(Method method) {
    // This repeats the check under the lock because another thread may have built and stored the
    // invoker since the unlocked read.
    IMethodInvoker mi = methodInvokers.get(method);
    if (mi == null) {
      mi = buildMethodInvoker(method);
      methodInvokers.put(method, mi);
    }
    return mi;
  }

  /**
   * Cache a field accessor
   * 
   * @param field
   *          the reflection-based field
   * @return the cached FieldAccessor
   */
  private synchronized IFieldAccessor cacheFieldAccessor(Field field) {
    IFieldAccessor fa = fieldAccessors.get(field);
    if (fa == null) {
      fa = buildFieldAccessor(field);
      fieldAccessors.put(field, fa);
    }
    return fa;
  }

  /**
   * This is the extension point for other invoker implementations. Its result is cached per Method
   * for the life of this instance.
   */
  protected IMethodInvoker buildMethodInvoker(Method method) {
    return new ReflectionMethodInvoker(method);
  }

  protected IFieldAccessor buildFieldAccessor(Field field) {
    return new ReflectionFieldAccessor(field);
  }

}
