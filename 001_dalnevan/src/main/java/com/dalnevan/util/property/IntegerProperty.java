/*
 * Integer-typed ConstantProperty that passes Integer.class as the declared type, so getType
 * reports Integer while reads, the failing writes and equality are inherited. For example, new
 * IntegerProperty(3) reads 3, prints as "3" in quotes, and equals another IntegerProperty(3) but
 * not a ConstantProperty built with (3, Integer.class), because their classes differ. Loading it
 * runs AbstractProperty's licence check, then ConstantProperty's, then its own.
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

/**
 * IntegerProperty is a constant property holding an Integer value.
 */
public class IntegerProperty extends ConstantProperty<Integer> {

   private static final long serialVersionUID = -7872211957508208751L;

   /**
    * Expiry parsed from the decrypted key; it is not shared with the same-named fields in the
    * superclasses.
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
    * A null value is accepted, and get then returns null.
    */
   public IntegerProperty(Integer value) {
      super(value, Integer.class);
   }

}
