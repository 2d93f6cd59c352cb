package com.dalnevan.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Tells what the installed licence covers, without failing where it doesn't.
 */
public final class LicenceInfoHelper {

  private LicenceInfoHelper() {
  }

  /**
   * @param module a module name, such as BRE or DSL
   * @return true when a valid, unexpired licence of version 2 names the module
   */
  public static boolean isModuleLicenced(String module) {
    try {
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
          "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(StandardCharsets.UTF_8)))) {
        return false;
      }
      final String[] split = LicenceHelper.LC1.split("\\|");
      final long ends = split[4].trim().isEmpty() ? 0 : Long.parseLong(split[4]);
      return "2".equals(split[1]) && split[2].matches(".*\\;?" + Pattern.quote(module) + "\\;?.*")
          && (ends <= 0 || System.currentTimeMillis() <= ends);
    } catch (Exception e) {
      // No licence, or one that can't be read, covers nothing.
      return false;
    }
  }
}
