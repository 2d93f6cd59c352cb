/*
 * Holds a single permission flag saying whether system calls are authorized. It can also hand out
 * a read-only copy whose setter always throws. Loading the class verifies the licence first: a
 * signature check, then version "2", then the BRE module, then the expiry. Any failure prevents
 * the class from initializing.
 */
package com.dalnevan.mrules.security;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MRulesBreSecurityManager implements IMRulesSecurityManager {

   /**
    * False until set; getImmutableInstance copies the current value into the read-only instance.
    */
   private boolean authorizeSystemCalls;
   
   private static final String moduleName = "BRE";
   private static final String licenceVersion = "2";
   /**
    * Epoch milliseconds from licence field 4, with 0 meaning the licence never expires.
    */
   private static long licenceEnds = 0;

   static {

      try {

         // Vérification de clé
         final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         // A failure to build the key or decrypt LC2 is caught at the bottom and reported as an
         // invalid licence.
         cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
               .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         if (! Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }

         // Vérification de version
         final String[] fields = LicenceHelper.LC1.split("\\|");
         // An empty field 4 leaves licenceEnds at 0; a non-numeric value fails parsing and is
         // reported as an invalid licence.
         if (! fields[4].trim().isEmpty()) {
            licenceEnds = Long.parseLong(fields[4]);
         }

         if (! licenceVersion.equals(fields[1])) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
         }

         if (! fields[2].matches(".*\\;?" + moduleName + "\\;?.*")) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
         }

         checkLicence();

         LicenceHelper.printLicence(fields);

      } catch (LicenceException e) {
         // Kept as is so the generic catch does not wrap an already specific licence error.
         throw e;

      } catch (Exception e) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }

   }

   public boolean isAuthorizeSystemCalls() {
      return authorizeSystemCalls;
   }

   /**
    * Declared to throw so the read-only subclass can refuse changes; this version only assigns the
    * flag and never throws.
    */
   public void setAuthorizeSystemCalls(boolean aAuthorizeSystemCalls) throws MRulesSecurityException {
      authorizeSystemCalls = aAuthorizeSystemCalls;
   }
   
   @Override
   public MRulesBreSecurityManager getImmutableInstance() {
      
      // The anonymous subclass overrides only the setter, so reading the flag still works while
      // any change throws, with this class as the message argument.
      MRulesBreSecurityManager mgr = new MRulesBreSecurityManager() {
         
         @Override
         public void setAuthorizeSystemCalls(boolean aAuthorizeSystemCalls)
            throws MRulesSecurityException {
            
            throw new MRulesSecurityException(new MessageInfo(Messages.MRU_SEC_IMMUTABLE_MANAGER, MRulesBreSecurityManager.class));
         }
         
      };
      
      // The setter is locked on the immutable instance, so the field is copied directly
      mgr.authorizeSystemCalls = authorizeSystemCalls;
      
      // The result is a snapshot, so later calls to setAuthorizeSystemCalls on this instance do
      // not change it.
      return mgr;
      
   }
   
   private static void checkLicence() {
      // Throws only when an expiry was set and the current time is past it.
      if ((licenceEnds > 0) && System.currentTimeMillis() > licenceEnds) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }

}
