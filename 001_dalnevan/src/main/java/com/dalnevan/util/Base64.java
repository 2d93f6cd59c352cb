/*
 * Converts between bytes and the Base64 alphabet (A-Z, a-z, 0-9, '+', '/') with '=' padding, using
 * two lookup tables that the static initializer fills once. decode drops trailing '=' and turns
 * each four-character block back into up to three bytes. encode packs each three-byte group into
 * four characters and pads a final one- or two-byte remainder.
 */
package com.dalnevan.util;

public final class Base64 {

  private Base64() {}

  /**
   * Indexed by character code. Entries left at -1 mark characters outside the alphabet; the rest
   * hold the 6-bit value 0-63.
   */
  private static final byte[] decodeTable = new byte[255];

  private static final char[] encodeTable = new char[64];

  static {
    int i;
    int j;
    for (i = 0; i < 255; i++) {
      decodeTable[i] = -1;
    }
    for (i = 65; i <= 90; i++) {
      decodeTable[i] = (byte) (i - 65);
    }
    for (i = 97; i <= 122; i++) {
      decodeTable[i] = (byte) (i - 97 + 26);
    }
    for (i = 48; i <= 57; i++) {
      decodeTable[i] = (byte) (i - 48 + 52);
    }
    decodeTable[43] = 62;
    decodeTable[47] = 63;
    for (i = 0; i <= 25; i++) {
      encodeTable[i] = (char) (65 + i);
    }
    for (i = 26, j = 0; i <= 51; i++, j++) {
      encodeTable[i] = (char) ('a' + j);
    }
    for (i = 52, j = 0; i <= 61; i++, j++) {
      encodeTable[i] = (char) ('0' + j);
    }
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  /**
   * Decodes Base64 encoded characters.
   * @param in characters to be decoded.
   * @return the decoded bytes.
   */
  public static byte[] decode(char[] in) {
    
    if (in.length == 0) {
      return new byte[0];
    }
    int nBlock;
    int iLen;
    // Strips trailing '=' from iLen while nBlock keeps the full block count, so input made only of
    // '=' yields an empty array.
    for (nBlock = in.length / 4, iLen = in.length; in[iLen - 1] == '=';) {
      if (--iLen == 0) {
        return new byte[0];
      }
    }
    // Each four-character block gives one byte fewer than its unpadded characters; for "/w==" iLen
    // is 2 and nBlock is 1, so out has 1 byte.
    byte[] out = new byte[iLen - nBlock];
    int iOut = 0;
    for (int i = 0; i < nBlock; i++) {
      int i4 = i << 2;
      char in1 = in[i4];
      char in2 = in[i4 + 1];
      char in3 = in[i4 + 2];
      char in4 = in[i4 + 3];
      byte b1 = decodeTable[in1];
      byte b2 = decodeTable[in2];
      if (in3 != '=' && in4 != '=') {
        byte b3 = decodeTable[in3];
        byte b4 = decodeTable[in4];
        out[iOut] = (byte) (b1 << 2 | b2 >> 4);
        out[iOut + 1] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
        out[iOut + 2] = (byte) (b3 << 6 | b4);
      }
      else if (in3 == '=') {
        // With two padding characters only the first byte exists; for "/w==" it is 63 << 2 | 48 >>
        // 4 = 255.
        out[iOut] = (byte) (b1 << 2 | b2 >> 4);
      }
      else {
        byte b3 = decodeTable[in3];
        out[iOut] = (byte) (b1 << 2 | b2 >> 4);
        out[iOut + 1] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
      }
      iOut += 3;
    }
    return out;
  }

  /**
   * Encodes the given bytes.
   * @param in bytes to be encoded.
   * @return the Base64 encoded characters.
   */
  public static char[] encode(byte[] in) {

    int bits = in.length << 3;
    int bitsRem = bits % 24;
    char out[];
    int bitsDiv = bits / 24;
    if (bitsRem != 0) {
      // + binds tighter than <<, so this is (bitsDiv + 1) * 4: a partial group still takes a full
      // padded block, and 4 input bytes give 8 characters.
      out = new char[bitsDiv + 1 << 2];
    }
    else {
      out = new char[bitsDiv << 2];
    }
    int i = 0;

    for (i = 0; i < bitsDiv; i++) {
      byte b1 = in[i * 3];
      byte b2 = in[i * 3 + 1];
      byte b3 = in[i * 3 + 2];
      byte b4 = (byte) (b2 & 0xf);
      byte b5 = (byte) (b1 & 3);
      int iOut = i << 2;
      // A negative byte sign-extends under >>, so the XOR with 0xc0 clears the two copied sign
      // bits; for 0xFF, b1 >> 2 is -1 and the XOR gives 63. The masks 0xf0 and 0xfc do the same
      // for the 4- and 6-bit shifts.
      byte b6 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);
      byte b7 = (b2 & 0xffffff80) == 0 ? (byte) (b2 >> 4) : (byte) (b2 >> 4 ^ 0xf0);
      byte b8 = (b3 & 0xffffff80) == 0 ? (byte) (b3 >> 6) : (byte) (b3 >> 6 ^ 0xfc);
      out[iOut] = encodeTable[b6];
      out[iOut + 1] = encodeTable[b7 | b5 << 4];
      out[iOut + 2] = encodeTable[b4 << 2 | b8];
      out[iOut + 3] = encodeTable[b3 & 0x3f];
    }

    int iOut = i << 2;
    int iLeft = i * 3;
    // bitsRem can only be 0, 8 or 16 because bits is a multiple of 8. A single leftover byte 0xFF
    // becomes '/' (63) and 'w' (3 << 4 = 48), then two '='.
    if (bitsRem == 8) {
      byte b1 = in[iLeft];
      byte b2 = (byte) (b1 & 3);
      byte b3 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);
      out[iOut] = encodeTable[b3];
      out[iOut + 1] = encodeTable[b2 << 4];
      out[iOut + 2] = '=';
      out[iOut + 3] = '=';
    }
    else if (bitsRem == 16) {
      byte b1 = in[iLeft];
      byte b2 = in[iLeft + 1];
      byte b3 = (byte) (b2 & 0xf);
      byte b4 = (byte) (b1 & 3);
      byte b5 = (b1 & 0xffffff80) == 0 ? (byte) (b1 >> 2) : (byte) (b1 >> 2 ^ 0xc0);
      byte b6 = (b2 & 0xffffff80) == 0 ? (byte) (b2 >> 4) : (byte) (b2 >> 4 ^ 0xf0);
      out[iOut] = encodeTable[b5];
      out[iOut + 1] = encodeTable[b6 | b4 << 4];
      out[iOut + 2] = encodeTable[b3 << 2];
      out[iOut + 3] = '=';
    }
    return out;
  }

}
