/*
 * Hands out Object arrays of one, two or three elements, keeping one array per size for each
 * instance and reusing it instead of allocating on every call. Each call overwrites the cached
 * array's slots and returns that same array object. A caller must therefore finish with a result
 * before the next call of the same size on the same instance, and concurrent callers would
 * overwrite each other's slots. The class runs the same licence check as the property classes when
 * it is loaded.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CacheArrayProvider implements IArrayProvider {

   /**
    * Each cached array is created on the first call of its size and is null until then.
    */
   private Object[] singleElementArray;
   private Object[] twoElementArray;
   private Object[] threeElementArray;

   /**
    * Expiry parsed from the decrypted key, kept separately from the same-named field in other
    * classes.
    */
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
         // An expiry of 0, meaning no "###" part was found, skips this check.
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
    * Example: getArray(a) then getArray(b) returns the same array both times, so the reference
    * kept from the first call now holds b.
    */
   public Object[] getArray(Object o) {
      if (singleElementArray == null) {
         singleElementArray = new Object[] {o};
      } else {
         singleElementArray[0] = o;
      }
      return singleElementArray;
   }

   public Object[] getArray(Object o1, Object o2) {
      if (twoElementArray == null) {
         twoElementArray = new Object[] {o1, o2};
      } else {
         twoElementArray[0] = o1;
         twoElementArray[1] = o2;
      }
      return twoElementArray;
   }

   /**
    * The same reuse rule applies to the two- and three-element forms; their arrays are cached
    * independently of each other.
    */
   public Object[] getArray(Object o1, Object o2, Object o3) {
      if (threeElementArray == null) {
         threeElementArray = new Object[] {o1, o2, o3};
      } else {
         threeElementArray[0] = o1;
         threeElementArray[1] = o2;
         threeElementArray[2] = o3;
      }
      return threeElementArray;
   }
}
