/*
 * Property that yields a fixed value together with a declared type, whatever the source. Reads
 * return the stored value even when the source has no current value, writes always throw,
 * isWriteable reports false, and every generic-type query returns null. Equality and hash depend
 * only on the runtime class and the value; the declared type plays no part. Because the class
 * extends AbstractProperty, the superclass licence check runs before this class's own.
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

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class ConstantProperty<C> extends AbstractProperty {

   private static final Log log = LogFactory.getLog(ConstantProperty.class.getName());

   private static final long serialVersionUID = -7872211957508208751L;

   /**
    * Expiry parsed from the decrypted key; separate from AbstractProperty's field of the same
    * name.
    */
   private static long licenceExpiry;

   // Checks the licence when the class is loaded.
   static {
      // Runs after AbstractProperty's initializer, so an invalid licence has already failed there
      // before this point.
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
    * May be null; get then returns null.
    */
   private final C value;
   /**
    * Returned by getType as given; nothing checks that value is an instance of it.
    */
   private final Class<C> type;

   public ConstantProperty(C value, Class<C> type) {
      this.value = value;
      this.type = type;
   }

   /**
    * Source and instantiateAll are ignored; a null current source causes no error here.
    */
   public C get(IPropertySource source, boolean instantiateAll) {
      if (log.isDebugEnabled())
         log.debug("Accessing StringProperty: " + this);
      return value;
   }

   /**
    * The write fails with UnsupportedOperationException, an unchecked exception rather than a
    * UtilsException, so callers that catch only UtilsException will not catch it.
    */
   public Object set(IPropertySource source, Object value, boolean instantiateAll) throws UtilsException {
      throw new UnsupportedOperationException("Unsupported.");
   }

   public Class<C> getType(IPropertySource source) throws UtilsException {
      return type;
   }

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
    * Readable for every source, including one with a null current value.
    */
   public boolean isReadable(IPropertySource source) throws UtilsException {
      return true;
   }

   public boolean isWriteable(IPropertySource source) throws UtilsException {
      return false;
   }

   public C getValue() {
      return value;
   }

   @Override
   public String toString() {
      // The value is wrapped in double quotes, e.g. 5 becomes "5" and null becomes "null".
      return new StringBuilder().append('"').append(value).append('"').toString();
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean equals(Object rhs) {
      if (rhs == this)
         return true;

      // Comparing getClass() means an IntegerProperty never equals a plain ConstantProperty that
      // holds the same value.
      if (rhs == null || getClass() != rhs.getClass())
         return false;

      ConstantProperty<C> other = (ConstantProperty<C>)rhs;

      // Two constants with equal values but different declared types are equal.
      return MBeanUtils.eq(this.value, other.value);
   }

   @Override
   public int hashCode() {
      // Hashing the value alone keeps hashCode consistent with equals.
      return MBeanUtils.computeHashCode(value);
   }
}
