package com.dalnevan.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /** @return true for null or "" */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** @return "" for null, else the object's text */
  public static String emptyIfNull(Object o) {
    return o == null ? "" : o.toString();
  }

  /** @return the text without its leading white space */
  public static String ltrim(String s) {
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    return s.substring(i);
  }

  /** @return the last index of c in s that is not before fromIndex, or -1 */
  public static int lastIndexOf(String s, char c, int fromIndex) {
    final int index = s.lastIndexOf(c);
    return index >= fromIndex ? index : -1;
  }

  /** @return the parts of s between the separators, each once, in their order */
  public static Set<String> stringToSetBySeparator(String s, String separator) {
    final Set<String> result = new LinkedHashSet<String>();
    for (final String part : s.split(Pattern.quote(separator), -1)) {
      result.add(part);
    }
    return result;
  }

  /** @return the text with the five XML special characters escaped */
  public static String escapeXml(String s) {
    if (s == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '\'':
        sb.append("&apos;");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** @return the MD5 digest of the UTF-8 text, in hexadecimal */
  public static String getMD5(String s) {
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
