package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * <b>MRules</b> {@link Map} values implementation. Behavior :
 * <ul>
 * <li>Each map is converted to a {@link Collection} of values
 * <li>{@link java.util.Collection#isEmpty()} return empty map test result
 * <li>{@link java.util.Collection#size()} return map size
 * <li>{@link java.util.Collection#contains(Object)} return map/value content
 * test
 * </ul>
 */
public class MMapValuesAccessor extends AbstractMapAccessor {

  /** Implementation identifier. */
  public static final String VALUES_ID = "MAPVALUES";

  private static final long serialVersionUID = 3774805576531442450L;

  /* Licence expiry timestamp. */
  private static long licenceExpiry = 0;

  static {
    // Class load fails with a LicenceException unless the decrypted LC2 starts with LC1, LC1 names
    // version "1.x" and edition "FULL", and any expiry is still ahead.
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      byte[] keyBytes = Base64
          .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
              .toCharArray());
      X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      c.init(Cipher.DECRYPT_MODE, kf.generatePublic(spec));
      String licence = new String(c.doFinal(LicenceHelper.LC2));
      if (licence.startsWith(LicenceHelper.LC1)) {
        int index = licence.lastIndexOf("###");
        if (index >= 0) {
          // A missing "###" leaves expiry at 0, which means no expiry. An unparsable tail ends as
          // MRE_LICENCE_INVALID.
          licenceExpiry = Long.parseLong(licence.substring(index + 3));
        }
        String version = LicenceHelper.LC1.substring(
            LicenceHelper.LC1.indexOf('|') + 1,
            LicenceHelper.LC1.lastIndexOf('|'));
        if (!"1.x".equals(version)) {
          throw new LicenceException(new MessageInfo(
              Messages.MRE_LICENCE_VERSION));
        }
        if (!"FULL".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1
            .lastIndexOf('|') + 1))) {
          throw new LicenceException(new MessageInfo(
              Messages.MRE_LICENCE_FULL_NEEDED));
        }
        if (licenceExpiry > 0 && System.currentTimeMillis() > licenceExpiry) {
          throw new LicenceException(new MessageInfo(
              Messages.MRE_LICENCE_EXPIRED));
        }
        LicenceHelper.printLicence(licence);
      } else {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
    } catch (LicenceException e) {
      // Kept as is, so its specific message is not replaced by MRE_LICENCE_INVALID.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /** Creates a new empty accessor. */
  public MMapValuesAccessor() {
    super();
  }

  /**
   * Creates a content accessor with <code>source</code>.
   * 
   * @param source
   *          the accessor generating the Map
   */
  public MMapValuesAccessor(IReadAccessor source) {
    super(source);
  }

  /** {@inheritDoc} */
  @Override
  public String getImplementationId() {
    return VALUES_ID;
  }

  /**
   * Returns the type of the second generic parameter.
   * 
   */
  @Override
  public Class<?> getGenericCollectionType(IContext context)
      throws MAccessorException {
    Class<?>[] keyValueTypes;
    // Used only when no generic type was set. With a two-element (key, value) array the value type
    // wins, e.g. {String, Integer} gives Integer. Otherwise internalExpectedGenericType, then null, is
    // returned.
    return internalExpectedGenericType == null
        && (keyValueTypes = getSource().getGenericTypes(context)) != null
        && keyValueTypes.length == 2 ? keyValueTypes[1] : internalExpectedGenericType;
  }

  /**
   * Returns map's {@code values()}.
   * 
   * @param map
   *          the map from which collection is returned
   * @return map's {@code values()}
   */
  @Override
  protected Object handleMap(Map<?, ?> map) {
    // One element per entry, so size matches the map's, and values can repeat.
    return map.values();
  }

  /** {@inheritDoc} */
  @Override
  protected Class<?> getDefaultType() {
    // Collection rather than Set, because values() may hold duplicates.
    return Collection.class;
  }

}
