/*
 * Scans the statement lists of chosen parent addons for anything placed after a Return addon.
 * Depending on the blocking flag, it either aborts compilation or deletes the trailing statements.
 * pOptimize resets a counter in the compilation context, then runs the inherited traversal, which
 * calls pOptimizeInCollection for each collection. Once the traversal ends it logs the count and
 * removes it. Loading the class first verifies the licence, and the class cannot initialize unless
 * that check passes.
 */
package com.dalnevan.mrules.optimizer;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.PersistantPropertyInfo;
import com.dalnevan.mrules.callable.Return;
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
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

public class MReturnStatementOptimizer extends AbstractRecursiveOptimizer {

   /**
    * Context property key under which pOptimize keeps the number of truncated collections for one
    * run; prefixed with the class name so it does not clash with other properties.
    */
   private static final String MODIFICATION_KEY = MReturnStatementOptimizer.class.getName() + ".changes";
   
   /**
    * When true, which is the default, any statement after a Return aborts compilation; when false,
    * the trailing statements are deleted and counted instead.
    */
   private boolean blocking = true;
   
   /**
    * Implementation ids of the parent addons whose collections are checked; while this is null, no
    * collection is checked.
    */
   private Set<String> appliesToIds;
   
   private static final String moduleName = "BRE";
   private static final String licenceVersion = "2";
   /**
    * Expiry instant in epoch milliseconds, read from the licence; 0 means no expiry, so
    * checkLicence skips the date test.
    */
   private static long licenceEnds = 0;

   static {

      // Runs once at class initialization; a LicenceException thrown here stops the class from
      // initializing, so no instance can be created without a valid licence.
      try {

         // Vérification de clé
         final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
               .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
         // The licence is accepted only if decrypting LC2 with the embedded RSA public key yields
         // exactly the SHA-256 digest of LC1's UTF-8 bytes.
         if (! Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }

         // Vérification de version
         final String[] fields = LicenceHelper.LC1.split("\\|");
         // LC1 is split on '|': field 1 is the version, field 2 the module list and field 4 an
         // optional expiry; with fewer than five fields the index error is turned into an
         // invalid-licence error by the generic catch.
         if (! fields[4].trim().isEmpty()) {
            licenceEnds = Long.parseLong(fields[4]);
         }

         if (! licenceVersion.equals(fields[1])) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
         }

         // The optional semicolons do not narrow the pattern, so the test passes whenever field 2
         // contains "BRE" anywhere.
         if (! fields[2].matches(".*\\;?" + moduleName + "\\;?.*")) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
         }

         // Must come after field 4 is parsed, since it reads licenceEnds.
         checkLicence();

         LicenceHelper.printLicence(fields);

      } catch (LicenceException e) {
         // Rethrown unchanged so that the generic catch below does not wrap it a second time.
         throw e;

      } catch (Exception e) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
      }

   }


   @Override
   protected void pOptimize(ICompilationContext aCtxt, IAddon aRootAddon) throws MRuleValidationException {
      
      // Set before the traversal because pOptimizeInCollection reads this value as an Integer and
      // increments it.
      aCtxt.setProperty(MODIFICATION_KEY, 0);
      
      super.pOptimize(aCtxt, aRootAddon);
      
      final Integer changes = (Integer) aCtxt.getProperty(MODIFICATION_KEY);
      
      if (changes == 0 && aCtxt.getLog().isDebugEnabled()) {
         aCtxt.getLog().debug("No misplaced returned statements were detected.");
      }

      if (changes > 0 && aCtxt.getLog().isWarnEnabled()) {
         aCtxt.getLog().warn(changes + " misplaced returned statements were detected. Following instructions were deleted.");
      }

      // Removed so the count does not carry over into a later run on the same context.
      aCtxt.removeProperty(MODIFICATION_KEY);
      
   }

   @Override
   protected IAddon doBeforeChildren(ICompilationContext aCtxt, IAddon aParent, PersistantPropertyInfo aPropInfo,
                                     IAddon aChild) throws MRuleValidationException {
      // This optimizer does all its checking in pOptimizeInCollection and returns null for every
      // child here.
      return null;
   }


   @Override
   protected IAddon doAfterChildren(ICompilationContext aCtxt, IAddon aParent, PersistantPropertyInfo aPropInfo,
                                    IAddon aChild) throws MRuleValidationException {
      return null;
   }


   @SuppressWarnings("unchecked")
   @Override
   protected void pOptimizeInCollection(ICompilationContext aCtxt, IAddon aParent, PersistantPropertyInfo aPropInfo,
                                        Collection<Object> aCollec) throws MRuleValidationException {
      
      // Only a List can be truncated by index, and only collections whose parent id is in
      // appliesToIds are examined.
      if (aCollec instanceof List && appliesToIds != null && appliesToIds.contains(aParent.getImplementationId())) {
         
         int foundIdx = -1;
         int idx = 0;
         Return foundRet = null;
         
         for (Object o : aCollec) {
            
            if (foundRet == null) {
               
               if (o instanceof IAddon) {
                  
                  final IAddon addon = (IAddon) o;
                  if (Return.RETURN_ID.equals(addon.getImplementationId())) {
                     foundRet = (Return) addon;
                  }
                  
               }
               
               // idx counts the elements up to and including the Return, so it ends as the index
               // of the first element after it.
               idx ++;
               
            } else {

               // Reached on the first element that follows the Return.
               if (blocking) {
                  throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_RETURN_LAST_STATEMENT), foundRet);
               } else {
                  // The counter rises once per truncated collection, not once per deleted element.
                  aCtxt.setProperty(MODIFICATION_KEY, (Integer) aCtxt.getProperty(MODIFICATION_KEY) + 1);
                  foundIdx = idx;
                  break;
               }
               
            }
            
         }

         // Example: for [a, ret, b, c], idx is 2 when b is reached, so indices 3 and then 2 are
         // removed, leaving [a, ret]; removing from the end keeps the lower indices valid.
         if (foundIdx >= 0) {
            for (int i = aCollec.size() - 1; i >= foundIdx; i--) {
               ((List<Object>) aCollec).remove(i);
            }
         }
         
      }

      // Runs in every case after any truncation, so the inherited handling sees only the remaining
      // elements.
      super.pOptimizeInCollection(aCtxt, aParent, aPropInfo, aCollec);
      
   }

   public boolean isBlocking() {
      return blocking;
   }

   public void setBlocking(boolean aBlocking) {
      blocking = aBlocking;
   }

   public Set<String> getAppliesToIds() {
      return appliesToIds;
   }

   public void setAppliesToIds(Set<String> aAppliesToIds) {
      appliesToIds = aAppliesToIds;
   }
   
   private static void checkLicence() {
      // The licence counts as expired only when an end instant was set and the current time is
      // strictly past it.
      if ((licenceEnds > 0) && System.currentTimeMillis() > licenceEnds) {
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
   }

}
