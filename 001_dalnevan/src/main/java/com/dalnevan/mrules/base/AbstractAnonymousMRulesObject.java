package com.dalnevan.mrules.base;

import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Base class for anonymous MRules objects: name, description and debugInfo
 * are always {@code null} and their setters ignore the given value.
 */
public abstract class AbstractAnonymousMRulesObject implements IMRulesObject {

  private static final long serialVersionUID = -7464813750284746025L;
  
  //##################  BEGIN LICENCE MANAGEMENT ##################

  private static final String moduleName = "BRE";

  /**
   * Licence Format Version.
   */
  private static final String licenceVersion = "2";

  private static  long licenceEnds = 0L;

  static {
    // Runs once, when the class is initialized. Every failure leaves as a LicenceException, so the
    // JVM reports an ExceptionInInitializerError and later uses of the class fail.
    try {
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      final PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(
          Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // LC1 sha256 signature
      final byte[] decLC2 = cipher.doFinal(LicenceHelper.LC2);
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");

      // compute expected sha256 signature of the LC1 token
      final byte[] expectedLC2 = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

      if (!Arrays.equals(decLC2, expectedLC2)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // LC1 is '|'-separated: field 1 is the format version, 2 the module list, 4 the expiry in
      // epoch milliseconds. With fewer than five fields, indexing throws and the generic catch
      // reports an invalid licence.
      String[] items = LicenceHelper.LC1.split("\\|");

      // licence expiration time : empty or 0 means no expiration
      final String expTime = items[4].trim();
      if (!expTime.isEmpty()) {
        licenceEnds = Long.parseLong(items[4]);
      }
      // parse Licence Format version
      if (!licenceVersion.equals(items[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, items[1]));
      }
      // check module
      if (!items[2].matches(".*\\;?" + moduleName + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
      }
      // check licence validity
      checkLicence();

      // print licence information
      LicenceHelper.printLicence(items);
    } catch (final LicenceException licenceException) {
      // Rethrown unchanged so the specific version, module or expiry message is not replaced by
      // the generic one.
      throw licenceException;
    } catch (final Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    // An expiry of zero or below never expires. Otherwise it is compared with the current epoch
    // milliseconds.
    if ((licenceEnds > 0) && (System.currentTimeMillis() > licenceEnds)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

  //##################  END LICENCE MANAGEMENT ##################


  /**
   * default constructor.
   */
  public AbstractAnonymousMRulesObject() {
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void setName(String name) {
    // name is always null for this object
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void setDescription(String description) {
    // description is always null for this object

  }

  @Override
  public String getDebugInfo() {
    return null;
  }

  @Override
  public void setDebugInfo(String debugInfo) {
    // debugInfo is always null for this object

  }

  @Override
  public AbstractAnonymousMRulesObject clone() {
    try {
      // Nothing to copy: this class holds no instance fields.
      return (AbstractAnonymousMRulesObject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + this.getClass() + " failed.")),
          e);
    }
  }

}
