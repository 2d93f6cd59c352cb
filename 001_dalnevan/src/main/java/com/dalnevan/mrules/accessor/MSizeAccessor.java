package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * <b>MRules</b> size implementation
 */
public class MSizeAccessor extends AbstractReadSourceAccessor {

  /** Implementation identifier. */
  public static final String SIZE_ID = "SIZE";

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
          // An unparsable expiry tail ends as MRE_LICENCE_INVALID through the outer catch.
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
      // Kept as is, so version, edition and expiry messages are not masked.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(
          new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /** Creates a new empty accessor. */
  public MSizeAccessor() {
    super();
  }

  /**
   * Creates a size accessor with <code>source</code>.
   * 
   * @param source
   *          the source accessor
   */
  public MSizeAccessor(IReadAccessor source) {
    // Source is assigned after the no-argument super constructor rather than passed to it.
    super();
    this.source = source;
  }

  /**
   * Compiles the embedded list accessor for scalar value.
   * 
   * @throws MRuleValidationException
   *           if :
   *           <ul>
   *           <li>source is null</li>
   *           <li>expected type is non null and {@code Integer} cannot be
   *           converted to it</li>
   *           </ul>
   */
  @Override
  public void compileValue(ICompilationContext appCtx,
      Class<?> expectedValueType) throws MRuleValidationException {
    if (source == null) {
      throw new MRuleValidationException(new MessageInfo(
          MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
    }
    // The size is produced as an Integer, so the expected type must be convertible from Integer.
    // Otherwise compilation fails with MRU_IMPOSSIBLE_CAST.
    if (expectedValueType != null
        && !ConvertUtils.isConvertible(Integer.class, expectedValueType)) {
      throw new MRuleValidationException(new MessageInfo(
          Messages.MRU_IMPOSSIBLE_CAST, Integer.class, expectedValueType), this);
    }
    // Compiled with no expected type, because any value whose content size can be measured is
    // accepted.
    source.compileRead(appCtx);
    // A null expected type defaults to Integer, and then no cast happens at run time.
    internalExpectedType = expectedValueType == null ? Integer.class
        : expectedValueType;
  }

  /**
   * Compiles the embedded list accessor.
   * 
   * @throws MRuleValidationException
   *           if :
   *           <ul>
   *           <li>source is null</li>
   *           <li>expected generic type is non null and {@code Integer}
   *           cannot be converted to it</li>
   *           </ul>
   */
  @Override
  public <G, C extends Collection<G>> void compileCollection(
      ICompilationContext appCtx, Class<C> expectedCollectionType,
      Class<G> expectedGenericType) throws MRuleValidationException {
    if (source == null) {
      throw new MRuleValidationException(new MessageInfo(
          MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
    }
    // Same Integer convertibility rule as compileValue, applied to the element type.
    if (expectedGenericType != null
        && !ConvertUtils.isConvertible(Integer.class, expectedGenericType)) {
      throw new MRuleValidationException(new MessageInfo(
          Messages.MRU_IMPOSSIBLE_CAST, Integer.class, expectedGenericType),
          this);
    }
    source.compileRead(appCtx);
    // In collection mode, internalExpectedType holds the collection type and internalExpectedGenericType the
    // element type, which defaults to Integer.
    internalExpectedType = expectedCollectionType;
    this.internalExpectedGenericType = expectedGenericType == null ? Integer.class
        : expectedGenericType;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean parseCollections() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  protected Object specificHandleValue(IExecutionContext execCtx, Object value)
      throws MAccessorException {
    // count collection
    Object out = MBeanUtils.getContentSize(value);
    // A null size is returned as null. A negative size means the size cannot be measured and
    // becomes 0 with a warning, e.g. -1 gives 0. Other sizes are converted only when internalExpectedType
    // is not Integer.
    if (out != null) {
      if ((Integer) out < 0) {
        // impossible to calculate size
        if (execCtx.getLog().isWarnEnabled()) {
          execCtx.getLog().warn(
              MRulesMessages.MRE_SIZE_UNSUPPORTED.getMessage(value.getClass()));
        }
        // default value
        out = 0;
      } else if (internalExpectedType != Integer.class) {
        // cast if requested
        try {
          out = ConvertUtils.getDefaultInstance().cast(internalExpectedType, out);
        } catch (UtilsException e) {
          // Conversion failures are reported as an MAccessorException naming this accessor.
          throw new MAccessorException(e, this);
        }
      }
    }
    return out;
  }

  /**
   * For single value, returns the expected type.
   * 
   */
  @Override
  public Class<?> getType(IContext context) throws MAccessorException {
    // Set by compileValue, or to the collection type by compileCollection. Null before either
    // runs.
    return internalExpectedType;
  }

  /**
   * For Collection, returns the generic type.
   * 
   * @return the expected generic type
   */
  @Override
  public Class<?> getGenericCollectionType(IContext context)
      throws MAccessorException {
    // Integer unless a generic type was given at compile time. Null before compileCollection runs.
    return internalExpectedGenericType;
  }

  /** {@inheritDoc} */
  @Override
  public String getImplementationId() {
    return SIZE_ID;
  }

}
