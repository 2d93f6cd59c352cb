package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;

/**
 * Holds the signed licence that the engine's classes check when they load: LC1 is the licence
 * text, LC2 its signature. No licence is installed here, so both are null and every check fails
 * with MRE_LICENCE_INVALID.
 */
public final class LicenceHelper {

  /** The licence text. */
  public static final String LC1 = null;

  /** The signature of the licence text. */
  public static final byte[] LC2 = null;

  private static final Log LOG = LogFactory.getLog(LicenceHelper.class);

  private static boolean printed;

  private LicenceHelper() {
  }

  /** Logs the accepted licence once. */
  public static synchronized void printLicence(String licence) {
    if (!printed) {
      printed = true;
      LOG.info("Licence: " + licence);
    }
  }

  /** Logs the accepted licence, given as its fields, once. */
  public static void printLicence(String[] fields) {
    printLicence(String.join("|", fields));
  }
}
