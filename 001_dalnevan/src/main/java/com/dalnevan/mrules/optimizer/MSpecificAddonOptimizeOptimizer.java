/*
 * Asks every addon known to the compilation context to optimize itself, calling optimize on each
 * one in the order returned by getAllAddons. Loading the class first runs the same licence
 * verification as MReturnStatementOptimizer. An invalid signature, a wrong version, a missing
 * module or an expiry date already passed stops the class from initializing.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MSpecificAddonOptimizeOptimizer extends AbstractOptimizer {
   
   private static final String moduleName = "BRE";
   private static final String licenceVersion = "2";
   /**
    * Expiry in epoch milliseconds taken from licence field 4; 0 disables the date test in
    * checkLicence.
    */
   private static long licenceEnds = 0;

   static {

      try {

         // Vérification de clé
         final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         // The RSA public key decrypts LC2, and the result must equal the SHA-256 digest of LC1;
         // any mismatch or crypto failure ends in an invalid-licence error.
         cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
               .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         if (! Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }

         // Vérification de version
         final String[] fields = LicenceHelper.LC1.split("\\|");
         if (! fields[4].trim().isEmpty()) {
            licenceEnds = Long.parseLong(fields[4]);
         }

         if (! licenceVersion.equals(fields[1])) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
         }

         // This passes whenever field 2 contains "BRE" anywhere, because the semicolons in the
         // pattern are optional.
         if (! fields[2].matches(".*\\;?" + moduleName + "\\;?.*")) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
         }

         checkLicence();

         LicenceHelper.printLicence(fields);

      } catch (LicenceException e) {
         // Passed through unchanged so the generic catch does not rewrap it.
         throw e;

      } catch (Exception e) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }

   }

   @Override
   protected void pOptimize(ICompilationContext aCtxt, IAddon aRootAddon) throws MRuleValidationException {
      
      // Every addon receives the same context; aRootAddon is not used, so the set of addons
      // optimized depends only on what the context returns.
      for (IAddon addon : aCtxt.getAllAddons()) {
         
         addon.optimize(aCtxt);
         
      }
      
   }
   
   private static void checkLicence() {
      // A time equal to the end instant still passes; only a later time throws.
      if ((licenceEnds > 0) && System.currentTimeMillis() > licenceEnds) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }

}
