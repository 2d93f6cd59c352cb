/*
 * Base for properties that turns the Object-based IProperty queries into calls on the
 * PropertySource-based abstract forms that subclasses supply. Each query first wraps the object
 * alone in a PropertySource and, if that yields false or null, retries once with a source built
 * from the object plus a private sentinel, so a subclass that only answers when that extra value
 * is present still gets asked. The two-argument get and set fix the instantiateAll flag and
 * delegate to the three-argument forms. Licence problems surface while the class is initialized,
 * before any instance exists.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class AbstractProperty implements IProperty {

   private static final long serialVersionUID = 1L;

   /**
    * Placeholder passed as the extra value in the retry sources; it is private, so no caller can
    * pass this same object.
    */
   private static final Object sentinel = new Object();

   /**
    * Expiry in milliseconds, compared with System.currentTimeMillis(); stays 0 when the decrypted
    * key has no "###" part, and 0 means no expiry check.
    */
   private static long licenceExpiry;

   // Checks the licence when the class is loaded.
   static {
      licenceExpiry = 0;
      try {
         // The ciphertext LicenceHelper.LC2 is decrypted with RSA (PKCS#1 padding) using the
         // Base64, X.509-encoded public key embedded below.
         Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         String licenceKey = new String(c.doFinal(LicenceHelper.LC2));
         if (!licenceKey.startsWith(LicenceHelper.LC1))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         // The expiry is the text after the last "###", e.g. "abc###5000" gives 5000; non-numeric
         // text throws NumberFormatException, reported below as an invalid licence.
         int pos = licenceKey.lastIndexOf("###");
         if (pos >= 0)
            licenceExpiry = Long.parseLong(licenceKey.substring(pos+3));
         // The part of LC1 between its first and last '|' must be "1.x", e.g. "A|1.x|B" passes;
         // with no '|' at all, substring(0, -1) throws and the licence is reported invalid.
         if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|')+1, LicenceHelper.LC1.lastIndexOf('|'))))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
         if (licenceExpiry>0 && System.currentTimeMillis()>licenceExpiry)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
         LicenceHelper.printLicence(licenceKey);
      } catch (LicenceException e) {
         // A LicenceException is rethrown unchanged to keep its specific message; any other
         // failure is wrapped as invalid. Either way the JVM reports it as
         // ExceptionInInitializerError, and later uses of the class fail with
         // NoClassDefFoundError.
         throw e;
      } catch (Exception e) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }
   }

   /**
    * Plain reads don't create missing values (instantiateAll false); plain writes do (true).
    */
   public Object get(IPropertySource source) throws UtilsException {
      return get(source, false);
   }

   public Object set(IPropertySource source, Object newValue) throws UtilsException {
      return set(source, newValue, true);
   }

   /**
    * The sentinel-based probe runs only when the plain probe answers false.
    */
   public boolean isReadable(Object object) throws UtilsException {
      if (isReadable(new PropertySource(object)))
         return true;
      return isReadable(new PropertySource(object, sentinel));
   }

   public boolean isWriteable(Object object) throws UtilsException {
      if (isWriteable(new PropertySource(object)))
         return true;
      return isWriteable(new PropertySource(object, sentinel));
   }

   /**
    * A null from the plain source triggers the sentinel retry; if both are null, null is returned.
    * The generic-type queries below use the same two-step fallback.
    */
   public Class<?> getType(Object object) throws UtilsException {
      Class<?> res = getType(new PropertySource(object));
      if (res == null)
         res = getType(new PropertySource(object, sentinel));
      return res;
   }

   public Class<?>[] getGenericTypes(Object object) throws UtilsException {
      Class<?>[] res = getGenericTypes(new PropertySource(object));
      if (res == null)
         res = getGenericTypes(new PropertySource(object, sentinel));
      return res;
   }

   public Class<?> getGenericCollectionType(Object object) throws UtilsException {
      Class<?> res = getGenericCollectionType(new PropertySource(object));
      if (res == null)
         res = getGenericCollectionType(new PropertySource(object, sentinel));
      return res;
   }

   public Class<?> getGenericMapKeyType(Object object) throws UtilsException {
      Class<?> res = getGenericMapKeyType(new PropertySource(object));
      if (res == null)
         res = getGenericMapKeyType(new PropertySource(object, sentinel));
      return res;
   }

   public Class<?> getGenericMapValueType(Object object) throws UtilsException {
      Class<?> res = getGenericMapValueType(new PropertySource(object));
      if (res == null)
         res = getGenericMapValueType(new PropertySource(object, sentinel));
      return res;
   }
}
