package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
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
import java.util.Iterator;

import javax.crypto.Cipher;

/** To iterate accessor values for multiple accessors */
public class AccessorIterator implements Iterator<Object> {
  /** Execution context passed to the value handler */
  private IExecutionContext ctxt;
  /** Value handler */
  private IAccessorValueHandler handler;
  /** Iterator to iterate */
  private Iterator<?> iterator;
  /**
   * Initialize iterator
   * @param ctxt execution context
   * @param handler value handler
   * @param iterator iterator to read
   */
  public AccessorIterator(IExecutionContext ctxt, IAccessorValueHandler handler, Iterator<?> iterator) {
    this.ctxt = ctxt;
    this.handler = handler;
    this.iterator = iterator;
  }
  /** @see Iterator#hasNext() */
  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }
  /**
   * @return next value, manipulated by the value handler
   * @see Iterator#next()
   */
  @Override
  public Object next() {
    try {
      // Iterator.next cannot throw checked exceptions, so a handler failure is rethrown unchecked.
      // The handler runs once per element, at the moment next is called.
      return handler.handleValue(ctxt, iterator.next());
    } catch (MAccessorException e) {
      throw new MRuleInternalRuntimeException(e);
    }
  }
  /** @see Iterator#remove() */
  @Override
  public void remove() {
    // Removes from the wrapped iterator's source, and fails the same way that iterator does if it
    // does not support removal.
    iterator.remove();
  }
  
  /** Module name */
  private static final String __MODULE_NAME = "BRE";
  /** Licence version to be used */
  private static final String __LICENCE_VERSION = "2";
  /** Licence ends time. Default is 0 for no limit */
  private static long __LICENCE_ENDS = 0L;
  
  static {
    // Runs once, at class load. LicenceException must be unchecked here, so any failure surfaces
    // as ExceptionInInitializerError and the class stays unusable.
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
      // Check licence
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // Read only after the signature matches. Field 1 is the version, field 2 the module list,
      // field 4 the end time in epoch milliseconds. Too few fields fails and is reported as an
      // invalid licence.
      String[] arrayLicence = LicenceHelper.LC1.split("\\|");
      // Librairy end time
      if (!arrayLicence[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(arrayLicence[4]);
      }
      // Check licence version
      if (!__LICENCE_VERSION.equals(arrayLicence[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, arrayLicence[1]));
      }
      // Check if module is enabled
      if (!arrayLicence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(arrayLicence);
    } catch (LicenceException e) {
      // Rethrown as is, so the specific message is not replaced by the generic one below.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }
  /** Check licence ends time */
  private static void checkLicence() {
    // An end time of 0 or less means no limit. Otherwise it is compared with
    // System.currentTimeMillis().
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
