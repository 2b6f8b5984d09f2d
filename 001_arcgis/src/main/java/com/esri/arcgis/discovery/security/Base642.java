/*
 * Converts between raw bytes and the standard Base64 alphabet ('A'-'Z', 'a'-'z', '0'-'9', '+',
 * '/') with '=' padding, working on byte arrays of ASCII codes rather than strings. A static block
 * fills a 64-entry encode table and a reverse decode table before any method runs. encode and
 * decode both index these tables, and isBase64(byte) uses the decode table's -1 markers to accept
 * or reject single bytes. Encoding turns every three input bytes into four characters and pads a
 * short final group. Decoding reverses this after counting the trailing padding.
 */
package com.esri.arcgis.discovery.security;

final class Base642
{
  private static final int DECODE_TABLE_SIZE = 255;
  private static final int ENCODE_TABLE_SIZE = 64;
  private static final int BITS_PER_GROUP = 24;
  private static final int BITS_PER_BYTE = 8;
  private static final int BITS_16 = 16;
  private static final int BITS_PER_NIBBLE = 4;
  private static final int SIGN_BIT_MASK = -128;
  /**
   * Indexed by ASCII code, entries stay -1 for every code that is not a Base64 character; 255
   * slots cover every non-negative byte value.
   */
  private static   byte DECODE_TABLE[] = new   byte[DECODE_TABLE_SIZE];
  private static   byte ENCODE_TABLE[] = new   byte[ENCODE_TABLE_SIZE];

  private static final byte PAD_BYTE = 61;

  static
  {
    for (int i = 0; i < DECODE_TABLE_SIZE; i++) {
      DECODE_TABLE[i] = -1;
    }
    // Maps 'A'..'Z' to 0..25, lowercase to 26..51, digits to 52..61, '+' to 62 and '/' to 63; for
    // example 'a' (97) becomes 26.
    for (int i = 90; i >= 65; i--) {
      DECODE_TABLE[i] = (byte)(i - 65);
    }
    for (int i = 122; i >= 97; i--) {
      DECODE_TABLE[i] = (byte)(26 + (i - 97));
    }
    for (int i = 57; i >= 48; i--) {
      DECODE_TABLE[i] = (byte)(52 + (i - 48));
    }
    DECODE_TABLE[43] = 62;
    DECODE_TABLE[47] = 63;

    // Inverse of the decode mapping, so ENCODE_TABLE[DECODE_TABLE[c]] equals c for every alphabet
    // character c.
    for (int i = 0; i <= 25; i++) {
      ENCODE_TABLE[i] = (byte)(65 + i);
    }
    for (int i = 26; i <= 51; i++) {
      ENCODE_TABLE[i] = (byte)(97 + (i - 26));
    }
    for (int i = 52; i <= 61; i++) {
      ENCODE_TABLE[i] = (byte)(48 + (i - 52));
    }
    ENCODE_TABLE[62] = 43;
    ENCODE_TABLE[63] = 47;
  }

  public static boolean isArrayByteBase64(byte[] arrayOctect)
  {
    int length = arrayOctect.length;
    if (length == 0) {
      return true;
    }
    for (int i = 0; i < length; i++) {
      if (!isBase64(arrayOctect[i])) {
        return false;
      }
    }
    return true;
  }

  public static byte[] encode(byte[] binaryData) {
    int i = 0;
    int t = 0;
    int byte0 = 0;
    int byte1 = 0;
    int byte2 = 0;
    int byte3 = 0;
    int byte4 = 0;
    int byte5 = 0;

    // Output length rounds up to whole groups of four: 5 input bytes give 40 bits, one full
    // triplet and rem 16, so 8 output bytes.
    int size = binaryData.length * BITS_PER_BYTE;
    int rem = size % BITS_PER_GROUP;
    int nbrTriplets = size / BITS_PER_GROUP;

    byte[] encodedData = null;

    if (rem != 0)
      encodedData = new byte[(nbrTriplets + 1) * 4];
    else {
      encodedData = new byte[nbrTriplets * 4];
    }

    while (i < nbrTriplets)
    {
      t = i * 3;
      byte0 =binaryData[ t];
      byte1 =binaryData[ (t + 1)];
      byte2 =binaryData[ (t + 2)];

      byte3 = (byte)(byte1 & 0xF);
      byte4 = (byte)(byte0 & 0x3);
      int encodedIndex = i * 4;
      // Java's >> keeps the sign, so for a negative byte the XOR clears the copied high bits: 0xFF
      // gives -1 >> 2 = -1, and -1 ^ 0xC0 cast to byte is 63, the top six bits of 0xFF. The masks
      // 0xF0 and 0xFC do the same for b1 and b2.
      byte b0 = (byte0 & SIGN_BIT_MASK) == 0 ? (byte)(byte0 >> 2) : (byte)(byte0 >> 2 ^ 0xC0);

      byte b1 = (byte1 & SIGN_BIT_MASK) == 0 ? (byte)(byte1 >> 4) : (byte)(byte1 >> 4 ^ 0xF0);

      byte b2 = (byte2 & SIGN_BIT_MASK) == 0 ? (byte)(byte2 >> 6) : (byte)(byte2 >> 6 ^ 0xFC);

      // For 'Man' (77, 97, 110) the indices are 19, 22, 5 and 46, giving 'TWFu'; the second joins
      // byte0's low two bits with byte1's high four, the third byte1's low four with byte2's high
      // two.
      encodedData[encodedIndex] = ENCODE_TABLE[b0];
      encodedData[(encodedIndex + 1)] = ENCODE_TABLE[(b1 | byte4 << 4)];
      encodedData[(encodedIndex + 2)] = ENCODE_TABLE[(byte3 << 2 | b2)];
      encodedData[(encodedIndex + 3)] = ENCODE_TABLE[(byte2 & 0x3F)];

      i++;
    }

    t = i * 3;
    int encodedIndex = i * 4;

    // One leftover byte yields two characters and two '=' signs; 77 alone encodes as 'TQ=='.
    if (rem == BITS_PER_BYTE)
    {
      byte0 = binaryData[ t];
      byte4 = (byte)(byte0 & 0x3);
      byte b0 = (byte0 & SIGN_BIT_MASK) == 0 ? (byte)(byte0 >> 2) : (byte)(byte0 >> 2 ^ 0xC0);

      encodedData[encodedIndex] = ENCODE_TABLE[b0];
      encodedData[(encodedIndex + 1)] = ENCODE_TABLE[(byte4 << 4)];

      encodedData[(encodedIndex + 2)] = PAD_BYTE;
      encodedData[(encodedIndex + 3)] = PAD_BYTE;
    }
    else if (rem == BITS_16)
    {
      // Two leftover bytes yield three characters and one '='; the third uses only byte1's low
      // four bits shifted left, so its unused bits are zero.
      byte0 = binaryData[ t];
      byte1 = binaryData[ (t + 1)];
      byte3 = (byte)(byte1 & 0xF);
      byte4 = (byte)(byte0 & 0x3);

      byte b0 = (byte0 & SIGN_BIT_MASK) == 0 ? (byte)(byte0 >> 2) : (byte)(byte0 >> 2 ^ 0xC0);

      byte b1 = (byte1 & SIGN_BIT_MASK) == 0 ? (byte)(byte1 >> 4) : (byte)(byte1 >> 4 ^ 0xF0);

      encodedData[encodedIndex] = ENCODE_TABLE[b0];
      encodedData[(encodedIndex + 1)] = ENCODE_TABLE[(b1 | byte4 << 4)];
      encodedData[(encodedIndex + 2)] = ENCODE_TABLE[(byte3 << 2)];
      encodedData[(encodedIndex + 3)] = PAD_BYTE;
    }

    return encodedData;
  }

  public static byte[] decode(byte[] base64Data)
  {
    int i = 0;
    int t = 0;
    int nbrQuadruplet = 0;

    if (base64Data.length == 0) {
      return new byte[0];
    }
    nbrQuadruplet = base64Data.length / 4;
    byte decodedData[] = (byte[])null;
    byte byte0 = 0; byte byte1 = 0; byte byte2 = 0; byte byte3 = 0; byte byte4 = 0; byte byte5 = 0; byte byte6 = 0; byte byte7 = 0;

    // Counts characters before trailing '=' so the output holds three bytes per group minus one
    // per padding sign: 'TWE=' gives i = 3, one group, so 2 bytes. Input made only of '=' returns
    // an empty array.
    i = base64Data.length;
    while (base64Data[(i - 1)] == PAD_BYTE) {
      i--;
      if (i == 0) {
        return new byte[0];
      }

    }

    decodedData = new byte[i - nbrQuadruplet];

    // Only whole groups of four are read, and characters are looked up directly in DECODE_TABLE;
    // isArrayByteBase64 is the separate validity check.
    for (i = 0; i < nbrQuadruplet; i++)
    {
      t = i * 4;

      byte2 = base64Data[(t + 2)];
      byte3 = base64Data[(t + 3)];

      byte0 = DECODE_TABLE[ base64Data[t]];
      byte1 = DECODE_TABLE[ base64Data[(t + 1)]];

      if ((byte2 != PAD_BYTE) && (byte3 != PAD_BYTE))
      {
        byte2 = DECODE_TABLE[ base64Data[(t + 2)]];
        byte3 = DECODE_TABLE[ base64Data[(t + 3)]];

        // 'TWFu' gives 19, 22, 5, 46, so 19<<2 | 22>>4 = 77, (22 & 0xF)<<4 | 5>>2 = 97, and 5<<6 |
        // 46 cast to byte = 110.
        decodedData[ (i * 3)] = (byte)(byte0 << 2 | byte1 >> 4);

        decodedData[((i * 3) + 1)] = (byte)((byte1 & 0xF) << 4 | byte2 >> 2 & 0xF);

        decodedData[((i * 3) + 2)] = (byte)(byte2 << 6 | byte3);
      }
      else if (byte2 == PAD_BYTE)
      {
        // '=' in the third place means the group carries a single byte, built from the first two
        // characters.
        decodedData[((i * 3) + 0)] = (byte)(byte0 << 2 | byte1 >> 4);
      }
      else if (byte3 == PAD_BYTE)
      {
        // '=' only in the fourth place means two bytes, built from the first three characters.
        byte2 = DECODE_TABLE[ base64Data[(t + 2)]];

        decodedData[((i * 3) + 0)] = (byte)(byte0 << 2 | byte1 >> 4);

        decodedData[((i * 3) + 1)] = (byte)((byte1 & 0xF) << 4 | byte2 >> 2 & 0xF);
      }

    }

    return decodedData;
  }

  public static boolean isBase64(String isValidString)
  {
    // Encodes with the platform default charset; an empty string counts as valid because
    // isArrayByteBase64 accepts empty arrays.
    return isArrayByteBase64(isValidString.getBytes());
  }

  public static boolean isBase64(byte octect)
  {
    // Negative bytes are rejected before indexing, keeping the lookup within 0..127; '=' is
    // accepted at any position, not only at the end.
    return (octect == PAD_BYTE) || (octect >= 0 && DECODE_TABLE[octect] != -1);
  }
}
