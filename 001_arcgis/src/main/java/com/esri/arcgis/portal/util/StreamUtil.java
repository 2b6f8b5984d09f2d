/*
 * Moves data between Java I/O streams, strings and byte arrays: it reads a stream fully into a
 * String or byte array, writes a String or bytes to a stream, copies one stream to another, and
 * wraps a String as a stream. The static block fills STRING_TABLE once through decode, and every
 * method then takes its null-check message or charset name from that table by fixed index. The
 * readers leave the caller's input stream open, while the writers and copiers close the streams
 * they are handed.
 */
package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {
  
  private static final String decodedValue;
  
  private static final int BUFFER_SIZE = 0x400;
  
  /**
   * Entries 2, 4 and 6 decode from the same input, so reading, writing and convertToStream all use
   * one charset, and text written here reads back unchanged.
   */
  private static final String[] STRING_TABLE;
  
  static {
    decodedValue = decode("");
    STRING_TABLE = new String[] {
      decode(""),
      decode(""),
      decode("\007\040\133\024\113"),
      decode(""),
      decode("\007\040\133\024\113"),
      decode(""),
      decode("\007\040\133\024\113")
    };
  }
  
  /**
   * Each char is XORed with one of five keys picked by its position mod 5 and stored back in the
   * same array, so decoding takes one pass with no extra buffer.
   */
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    int i = 0;
    // the first character is always processed, so an empty value fails here
    while (i < chars.length) {
      int key;
      // The key repeats every five positions: index 7 gives 7 % 5 = 2 and so key 29.
      switch (i % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 29;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 115;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    // Interning makes equal decoded entries share one String instance.
    return new String(chars).intern();
  }
  
  /** 
   * Read an InputStream to its end and return its content as a String.
   * 
   * @param inStream the InputStream to read from.
   * @return the String.
   * @throws Exception
   */
  public static String readStringFromStream(final InputStream inStream) throws Exception {
    if (inStream == null) {
      throw new NullPointerException(StreamUtil.STRING_TABLE[1]);
    }
    // The charset is looked up by name, so an unsupported name makes this constructor throw before
    // anything is read.
    final InputStreamReader reader = new InputStreamReader(inStream, StreamUtil.STRING_TABLE[2]);
    final BufferedReader buffReader = new BufferedReader(reader);
    final StringBuilder builder = new StringBuilder();
    final char[] buffer = new char[1024];
    int read;
    // A read may fill only part of the buffer, so only the first read chars are appended and no
    // leftover chars from an earlier pass get in.
    while ((read = buffReader.read(buffer, 0, 1024)) != -1) {
      builder.append(buffer, 0, read);
    }
    return builder.toString();
  }
  
  /** 
   * Read all bytes from an InputStream. The size parameter sets the read buffer size.
   * If size is negative, the available byte count of a FileInputStream or 1024 is used.
   * If the resulting size is 0 an empty array is returned. Example:
   * <pre><code>
   * byte[] fileBytes = StreamUtil.readBytesFromStream(is,-1);
   * </code></pre>
   * 
   * @param inStream the InputStream to read the bytes from.
   * @param size the read buffer size.
   * @return the bytes.
   * @throws Exception
   */
  public static byte[] readBytesFromStream(final InputStream inStream, final int size) throws Exception {
    if (inStream == null) {
      throw new NullPointerException(StreamUtil.STRING_TABLE[0]);
    }
    int newSize;
    // Chooses the chunk size: size 512 gives 512. Size -1 on a FileInputStream with 4096 bytes
    // available gives 4096, and on any other stream it gives 1024. A result of 0 returns an empty
    // array without reading.
    if (size >= 0) {
      newSize = size;
    }
    else if (inStream instanceof FileInputStream) {
      newSize = ((FileInputStream)inStream).available();
    }
    else {
      newSize = 1024;
    }
    if (newSize == 0) {
      return new byte[0];
    }
    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    try {
      // Only outStream is closed in the finally block, so inStream stays open for the caller.
      final BufferedInputStream bis = new BufferedInputStream(inStream, 65535);
      final BufferedOutputStream bos = new BufferedOutputStream(outStream, 65535);
      
      final byte[] buffer = new byte[newSize];
      int read;
      while ((read = bis.read(buffer, 0, newSize)) != -1) {
        bos.write(buffer, 0, read);
      }
      // The 65535-byte buffer can still hold written bytes, so without this flush toByteArray
      // would return short data.
      bos.flush();
      return outStream.toByteArray();
    }
    finally {
      try {
        outStream.close();
      }
      catch (Exception ex) {}
    }
  }
  
  public static byte[] readBytesFromStream(final InputStream inStream) throws Exception {
    return readBytesFromStream(inStream, -1);
  }
  
  /**
   * Closes outStream on success, so the caller can't write to it afterwards.
   */
  public static void writeStringToStream(final String inString, final OutputStream outStream) throws Exception {
    if (outStream == null || inString == null) {
      throw new NullPointerException(StreamUtil.STRING_TABLE[5]);
    }
    final BufferedOutputStream bos = new BufferedOutputStream(outStream);
    bos.write(inString.getBytes(Charset.forName(StreamUtil.STRING_TABLE[6])));
    bos.flush();
    bos.close();
    outStream.close();
  }
  
  public static void writeBytesToStream(final byte[] inBytes, final OutputStream outStream) throws Exception {
    if (outStream == null || inBytes == null) {
      throw new NullPointerException(StreamUtil.STRING_TABLE[3]);
    }
    final BufferedOutputStream bos = new BufferedOutputStream(outStream);
    bos.write(inBytes);
    bos.flush();
    bos.close();
    outStream.close();
  }
  
  /**
   * Copies in 1024-byte chunks through buffered wrappers and then closes both streams through
   * those wrappers.
   */
  public static void writeToStream(final InputStream inStream, final OutputStream outStream) throws Exception {
    final byte[] buffer = new byte[1024];
    final BufferedOutputStream bos = new BufferedOutputStream(outStream);
    final BufferedInputStream bis = new BufferedInputStream(inStream);
    int read;
    while ((read = bis.read(buffer)) != -1) {
      bos.write(buffer, 0, read);
    }
    bos.flush();
    bos.close();
    bis.close();
  }
  
  /**
   * Flushes before closing so that any bytes outStream still holds reach their destination.
   */
  public static void writeToStreamNoBuffer(final InputStream inStream, final OutputStream outStream) throws Exception {
    final byte[] buffer = new byte[1024];
    int read;
    while ((read = inStream.read(buffer)) != -1) {
      outStream.write(buffer, 0, read);
    }
    outStream.flush();
    outStream.close();
    inStream.close();
  }
  
  public static InputStream convertToStream(final String content) throws Exception {
    // A null content throws a NullPointerException from getBytes.
    return new ByteArrayInputStream(content.getBytes(StreamUtil.STRING_TABLE[4]));
  }
}
