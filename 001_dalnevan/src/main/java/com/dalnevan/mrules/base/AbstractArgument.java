/*
 * Pairs a name with an IReadAccessor that supplies its value, with copying, equality, hashing and
 * ordering of such pairs. Before any instance can exist, the static initializer checks the
 * LicenceHelper tokens: LC2, decrypted with an embedded RSA public key, must equal the SHA-256
 * digest of LC1, and LC1's version, module and expiry fields must then pass. Any failure aborts
 * class initialization, so the class cannot be used.
 */
package com.dalnevan.mrules.base;

import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * {@link AbstractArgument} is a named argument whose value is given by a read accessor.
 * 
 */
@PersistantProperties(properties = { @PersistantProperty(property = "name"), @PersistantProperty(property = "value") })
public class AbstractArgument implements Serializable, Cloneable, Comparable<AbstractArgument> {

  private static final long serialVersionUID = 1L;
  private String name;
  private IReadAccessor value;

  
  //##################  BEGIN LICENCE MANAGEMENT ##################

  private static final String moduleName = "BRE";

  /**
   * Licence Format Version.
   */
  private static final String licenceVersion = "2";

  // Expiry instant in epoch milliseconds read from LC1; it stays 0, meaning no expiry, when that
  // field is blank.
  private static  long licenceEnds = 0L;

  static {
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

      // The decrypted LC2 must match the LC1 digest byte for byte, so LC1 is rejected before any
      // of its fields is read.
      if (!Arrays.equals(decLC2, expectedLC2)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // LC1 is pipe-separated: field 1 holds the format version, field 2 the modules and field 4
      // the expiry; fewer than five fields raises ArrayIndexOutOfBoundsException, which the
      // generic catch turns into MRE_LICENCE_INVALID.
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
        // Reached only when field 2 lacks "BRE": with any characters allowed on both sides, the
        // pattern matches every string containing it, e.g. "CORE;BRE;X".
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
      }
      // check licence validity
      checkLicence();

      // print licence information
      LicenceHelper.printLicence(items);
    } catch (final LicenceException licenceException) {
      // Rethrown unchanged so its specific message survives instead of being rewrapped as
      // MRE_LICENCE_INVALID by the next catch.
      throw licenceException;
    } catch (final Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    // Example: licenceEnds 1000 with a clock reading 1001 throws MRE_LICENCE_EXPIRED, while
    // licenceEnds 0 never throws.
    if ((licenceEnds > 0) && (System.currentTimeMillis() > licenceEnds)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

  //##################  END LICENCE MANAGEMENT ##################

  /**
   * default constructor.
   */
  public AbstractArgument() {
  }

  /**
   * Constructor.
   * @param name argument name
   * @param value argument value
   */
  public AbstractArgument(String name, IReadAccessor value) {
    this.setName(name);
    this.setValue(value);
  }

  /**
   * 
   * @return argument name
   */
  public String getName() {
    return name;
  }

  /**
   * 
   * @param name argument name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Return the argument value provider.
   * @return the argument value provider
   */
  public IReadAccessor getValue() {
    return value;
  }

  /**
   * Set the argument value provider
   * @param value  the argument value provider
   */
  public void setValue(IReadAccessor value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return name + " --> " + value;
  }

  @Override
  public AbstractArgument clone() {
    try {
      final AbstractArgument clone = (AbstractArgument) super.clone();
      // super.clone copies fields shallowly; value is replaced with what MAddonsUtils.cloneAddon
      // returns, while name, an immutable String, is shared.
      clone.value = MAddonsUtils.cloneAddon(value);
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + this.getClass() + " failed.")),
          e);
    }
  }

  @Override
  public int hashCode() {
    return MBeanUtils.computeHashCode(name) + MBeanUtils.computeHashCode(value);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other == null || (getClass() != other.getClass())) {
      return false;
    }

    final AbstractArgument otherArgument = (AbstractArgument) other;
    return MBeanUtils.eq(name, otherArgument.name) && MBeanUtils.eq(value, otherArgument.value);
  }

  @Override
  public int compareTo(AbstractArgument o) {
    // Orders by name only: two arguments with one name but different values compare as 0 although
    // equals is false, and a null name throws NullPointerException.
    return name.compareTo(o.name);
  }

}
