/*
 * Reads and writes one element of an array or List. The property field yields the container, and
 * the index field yields the position, which is evaluated against the base source and cast to
 * Integer. get returns null for a missing source, container or element unless instantiateAll asks
 * for them to be created. set creates a missing container, grows arrays by storing a longer copy
 * through property.set, and pads Lists with nulls. When property cannot be read on its own, the
 * index is instead handed to it as the current argument inside a pushArgState/popArgState pair.
 * Index evaluation saves and restores the source state, so the caller's current source is
 * unchanged afterwards.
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
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.Array;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

public class IndexedProperty extends AbstractProperty {

   private static final Log log = LogFactory.getLog(IndexedProperty.class.getName());

   private static final long serialVersionUID = -7872211957508208751L;

   private static long licenceExpiry;

   // Checks the licence when the class is loaded.
   static {
      licenceExpiry = 0;
      try {
         Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         String licenceKey = new String(c.doFinal(LicenceHelper.LC2));
         if (!licenceKey.startsWith(LicenceHelper.LC1))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         int pos = licenceKey.lastIndexOf("###");
         if (pos >= 0)
            licenceExpiry = Long.parseLong(licenceKey.substring(pos+3));
         if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1, LicenceHelper.LC1.lastIndexOf('|'))))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
         if (licenceExpiry>0 && System.currentTimeMillis()>licenceExpiry)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
         LicenceHelper.printLicence(licenceKey);
      } catch (LicenceException e) {
         throw e;
      } catch (Exception e) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   /**
    * Yields the container, or, when it is not readable by itself, takes the index as its current
    * argument.
    */
   private final IProperty property;
   private final IProperty index;

   public IndexedProperty(IProperty property, IProperty index) {
      this.property = property;
      this.index = index;
   }

   @SuppressWarnings("unchecked")
   public Object get(IPropertySource source, boolean instantiateAll) throws UtilsException {
      // A null current source is an error only when instantiateAll asks for missing values to be
      // created; otherwise the read yields null.
      if (source.getCurSource() == null) {
         if (log.isDebugEnabled())
            log.debug("Accessing IndexedProperty " + this + " on null value.");
         if (instantiateAll)
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSourceType()));
         return null;
      }

      if (log.isDebugEnabled())
         log.debug("Accessing IndexedProperty " + this + '.');

      try {
         // The index is evaluated before the container is read, so index errors surface even when
         // the container turns out to be null.
         Integer index = evaluateIndex(source);
         if (property.isReadable(source)) {
            // Passing false means the read never creates the container here; whether to create it
            // is decided just below.
            Object array = property.get(source, false);
            if (array == null) {
               if (!instantiateAll)
                  return null;
               // The new container is stored through property.set, e.g. a declared int[] type with
               // index 2 yields a fresh int[3].
               array = createIndexedContainer(source, index);
            }
            if (array.getClass().isArray()) {
               // An index at or past the end gives null on a plain read. With instantiateAll, a
               // new element is stored and the container grows, e.g. a length-2 array and index 4
               // become a length-5 array. A negative index makes Array.get throw, and that
               // exception is wrapped below.
               if (index >= Array.getLength(array))
                  return instantiateAll ? storeIntoNewCollection(source, index, array) : null;
               Object res = Array.get(array, index);
               // An existing null slot is also filled with a new element when instantiateAll is
               // set.
               if (res == null && instantiateAll)
                  res = storeIntoNewCollection(source, index, array);
               return res;
            } else if (array instanceof List) {
               // Lists follow the same rules; a negative index makes List.get throw
               // IndexOutOfBoundsException, which is wrapped below.
               if (index >= ((List)array).size())
                  return instantiateAll ? storeIntoNewCollection(source, index, array) : null;
               Object res = ((List)array).get(index);
               if (res == null && instantiateAll)
                  res = storeIntoNewCollection(source, index, array);
               return res;
            } else {
               // Any other container, such as a Map or a Set, is an error, with a
               // ClassCastException as the cause.
               throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSource().getClass().getName()),
                     new ClassCastException(array.getClass().getName()+" can not be converted into List or Array."));
            }
         } else {
            // The index is the current argument for this single call only; finally restores the
            // argument state even if get throws.
            try {
               source.pushArgState();
               source.setCurArg(index);
               return property.get(source, false);
            } finally {
               source.popArgState();
            }
         }
      } catch (PropertyException e) {
         // A PropertyException passes through as is; any other exception is wrapped with this
         // property and the source's class name.
         throw e;
      } catch (Exception e) {
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, getProperty(), source.getCurSource().getClass().getName()), e);
      }
   }

   public Object set(IPropertySource source, Object value, boolean instantiateAll) throws UtilsException {
      if (source.getCurSource() == null) {
         if (log.isDebugEnabled()) {
            log.debug("Setting IndexedProperty " + this + " on null value.");
         }
         // Unlike get, a write on a null current source always fails, whatever instantiateAll is.
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
      }

      if (log.isDebugEnabled()) {
         log.debug("Setting IndexedProperty " + this + " - Value (" + (value == null ? "null" : value.getClass()) + "): " + value + '.');
      }

      Integer index = evaluateIndex(source);

      Object res;
      if (property.isReadable(source)) {
         // instantiateAll is passed on so a missing parent can be created before the element is
         // stored.
         Object array = property.get(source, instantiateAll);
         // The container is created even when instantiateAll is false, so writing into a missing
         // container always creates it.
         if (array == null)
            array = createIndexedContainer(source, index);
         res = storeAtIndex(source, value, index, array);
      } else {
         try {
            source.pushArgState();
            source.setCurArg(index);
            res = property.set(source, value, false);
         } finally {
            source.popArgState();
         }
      }
      return res;
   }

   /**
    * The new element's class comes from the container's generic element type; when that is
    * unknown, null is stored, which still grows the container up to the index. The stored element
    * is returned.
    */
   private Object storeIntoNewCollection(IPropertySource source, Integer index, Object array) throws UtilsException {
      Object value;
      Class<?> type = property.getGenericCollectionType(source);
      if (type == null) {
         value = null;
      } else {
         value = MBeanUtils.advancedNewInstance(type);
      }
      return storeAtIndex(source, value, index, array);
   }

   @SuppressWarnings("unchecked")
   private Object storeAtIndex(IPropertySource source, Object value, Integer index, Object array) throws UtilsException {
      if (array.getClass().isArray()) {
         if (Array.getLength(array) <= index) {
            // extends array
            Class<?> componentType = array.getClass().getComponentType();
            Object newArray = Array.newInstance(componentType, index + 1);
            System.arraycopy(array, 0, newArray, 0, Array.getLength(array));
            array = property.set(source, newArray);
         }
         // The value is converted to the component type first, because Array.set throws
         // IllegalArgumentException for a value the array cannot hold.
         value = ConvertUtils.getDefaultInstance().cast(array.getClass().getComponentType(), value);
         Array.set(array, index, value);
      } else if (array instanceof List) {
         List<Object> l = (List<Object>)array;
         // Pads with nulls up to the index, e.g. size 2 and index 4 adds three nulls, giving size
         // 5, before set at index 4.
         while (l.size() <= index.intValue())
            l.add(null);
         // The element is converted only when the List's generic element type is known; otherwise
         // it is stored as given.
         Class<?> type = property.getGenericCollectionType(source);
         if (type != null) {
            value = ConvertUtils.getDefaultInstance().cast(type, value);
            l.set(index, value);
         } else
            l.set(index, value);
      } else {
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
      }
      // Returns the value as stored, after any conversion.
      return value;
   }

   /**
    * The index is evaluated with the current source switched to the base source, so it is resolved
    * against the root rather than the container's owner; popState in finally restores the caller's
    * source. A null result is an error.
    */
   private Integer evaluateIndex(IPropertySource source) throws UtilsException {
      try {
         source.pushState();
         setIndexSource(source);
         Integer ii = ConvertUtils.getDefaultInstance().cast(Integer.class, index.get(source, false));
         if (ii != null) {
            return ii;
         } else {
            throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
         }
      } finally {
         source.popState();
      }
   }

   /**
    * The declared type of property decides the container and defaults to List when unknown. An
    * array type gets length index + 1, a List type gets a new collection instance, and any other
    * type is an error. What property.set returns is used as the container.
    */
   private Object createIndexedContainer(IPropertySource source, Integer index) throws UtilsException {
      Object array;
      Class<?> type = property.getType(source);
      if (type == null)
         type = List.class;
      if (type.isArray()) {
         array = Array.newInstance(type.getComponentType(), index + 1);
      } else if (List.class.isAssignableFrom(type)) {
         array = MBeanUtils.newCollectionInstance(type);
      } else {
         throw new PropertyException(new MessageInfo(Messages.MRU_ERROR_ON_PROPERTY_ACCESS, property, source.getCurSourceType()));
      }
      return property.set(source, array);
   }

   /**
    * The element type is the container's generic collection type; it is null when the source has
    * no current type.
    */
   public Class<?> getType(IPropertySource source) throws UtilsException {
      if (source.getCurSourceType() == null)
         return null;
      else
         return property.getGenericCollectionType(source);
   }

   /**
    * Elements are treated as non-generic, so this and the other generic queries below return null.
    */
   public Class<?> getGenericCollectionType(IPropertySource source) throws UtilsException {
      return null;
   }

   public Class<?>[] getGenericTypes(IPropertySource source) throws UtilsException {
      return null;
   }

   public Class<?> getGenericMapKeyType(IPropertySource source) throws UtilsException {
      return null;
   }

   public Class<?> getGenericMapValueType(IPropertySource source) throws UtilsException {
      return null;
   }

   /**
    * The direct path needs both property and index readable. Otherwise, property is probed
    * argument-style, with the index's type (Object when unknown) set as the argument type for the
    * duration of the probe.
    */
   public boolean isReadable(IPropertySource source) throws UtilsException {
      if (property.isReadable(source))
         return index.isReadable(source);
      else {
         Class<?> type = index.getType(source);
         try {
            source.pushArgState();
            source.setCurArgType(type == null ? Object.class : type);
            if (!property.isReadable(source))
               return false;
            return index.isReadable(source);
         } finally {
            source.popArgState();
         }
      }
   }

   /**
    * No separate write check is made: writeable whenever readable.
    */
   public boolean isWriteable(IPropertySource source) throws UtilsException {
      return isReadable(source);
   }

   /**
    * Subclasses that override this change which source the index is evaluated against.
    */
   protected void setIndexSource(IPropertySource source) {
      source.setCurSource(source.getBaseSource());
   }

   public IProperty getProperty() {
      return property;
   }

   public IProperty getIndex() {
      return index;
   }

   @Override
   public String toString() {
      // The result is the property's text followed by the index's text in brackets; with an
      // IntegerProperty index of 2, the suffix is ["2"].
      return new StringBuilder().append(property.toString()).append('[').append(index).append(']').toString();
   }

   @Override
   public boolean equals(Object rhs) {
      if (rhs == this)
         return true;

      if (rhs == null || getClass() != rhs.getClass())
         return false;

      IndexedProperty other = (IndexedProperty)rhs;

      if (MBeanUtils.eq(property, other.property)
            && MBeanUtils.eq(index, other.index))
         return true;

      return false;
   }

   @Override
   public int hashCode() {
      // Summing the hashes gives equal objects equal hashes; swapping property and index gives the
      // same hash, but equals still compares them by position.
      return MBeanUtils.computeHashCode(property) + MBeanUtils.computeHashCode(index);
   }
}
