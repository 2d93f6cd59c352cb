/*
 * Gives MRules objects a name, a description and a debug-information string, each stored and
 * returned as given, plus a shallow clone. Loading the class first runs a licence check on the
 * LicenceHelper tokens: LC2, decrypted with an embedded RSA key, must match the SHA-256 digest of
 * LC1, and LC1 must carry format version 2, the BRE module and an unexpired end time. A failed
 * check throws during class initialization, so no subclass can then be loaded.
 */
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
 * Base class for MRules objects holding a name, a description and debug information.
 * 
 */
public abstract class AbstractMRulesObject implements IMRulesObject {

  private static final long serialVersionUID = -7464813750284746025L;
  private String name;
  private String debugInfo;
  private String description;

  
  //##################  BEGIN LICENCE MANAGEMENT ##################

  private static final String moduleName = "BRE";

  /**
   * Licence Format Version.
   */
  private static final String licenceVersion = "2";

  /**
   * Milliseconds since the epoch after which checkLicence fails; it stays 0, meaning no limit,
   * when LC1's expiry field is blank.
   */
  private static  long licenceEnds = 0L;

  static {
    // Any unexpected exception in this block, such as a missing cipher algorithm or a non-numeric
    // expiry field, is wrapped as MRE_LICENCE_INVALID.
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

      // Fields by index: 1 is the format version, 2 the module list, 4 the expiry time.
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
        // The pattern accepts any field 2 containing "BRE", with or without semicolons around it.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
      }
      // check licence validity
      checkLicence();

      // print licence information
      LicenceHelper.printLicence(items);
    } catch (final LicenceException licenceException) {
      throw licenceException;
    } catch (final Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    // A value of 0 or below disables expiry; otherwise a clock past licenceEnds, e.g. 1001 against
    // 1000, throws MRE_LICENCE_EXPIRED.
    if ((licenceEnds > 0) && (System.currentTimeMillis() > licenceEnds)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

  //##################  END LICENCE MANAGEMENT ##################

  
  /**
   * default Constructor
   */
  public AbstractMRulesObject() {
  }

  @Override
  public String getDebugInfo() {
    return debugInfo;
  }

  @Override
  public void setDebugInfo(String debugInfo) {
    this.debugInfo = debugInfo;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  
  @Override
  public AbstractMRulesObject clone() {
    try {
      // Shallow copy: all three fields are Strings, so a setter called on the clone replaces only
      // the clone's reference and leaves the original unchanged.
      return (AbstractMRulesObject) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + this.getClass() + " failed.")),
          e);
    }
  }
  
}
