/*
 * Static helpers that read a whole stream into a String or byte array, write a String or bytes to
 * a stream, copy one stream to another, and wrap a String as an input stream. Charset names and
 * null-argument messages come from the strings table, which the static block fills at class load.
 * The helpers differ in what they close: the readers leave the input open, the write and copy
 * methods close the streams they are given, and writeToStreamNoClose leaves both open.
 */
package com.esri.arcgis.discovery.util;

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

public class StreamUtil
{
	private static final String charsetName;
	private static final int BUFFER_SIZE = 1024;
	
	public static String readStringFromStream(InputStream inStream)
	  throws Exception
	{
	  if (inStream == null) {
	    throw new NullPointerException(strings[0]);
	  }
	  // Decodes with the charset named in strings[1]. The loop ends only at end of stream, so a
	  // stream that never ends blocks here.
	  InputStreamReader in = new InputStreamReader(inStream, strings[1]);
	  BufferedReader reader = new BufferedReader(in);
	  StringBuilder builder = new StringBuilder();
	  char[] buf = new char[BUFFER_SIZE];

	  int numRead;
	  while ((numRead = reader.read(buf, 0, buf.length)) != -1)
	  {
	    builder.append(buf, 0, numRead);
	  }

	  return builder.toString();
	}
	
	public static byte[] readBytesFromStream(InputStream inStream, int bytesToRead)
	  throws Exception
	{
	  if (inStream == null) {
	    throw new NullPointerException(strings[3]);
	  }
	  // A negative count picks a chunk size: the available() estimate for a FileInputStream,
	  // otherwise 1024. An empty file can give 0, and so an empty array below.
	  if (bytesToRead < 0)
	  {
	    if ((inStream instanceof FileInputStream))
	    {
	      bytesToRead = ((FileInputStream)inStream).available();
	    }
	    else
	    {
	      bytesToRead = BUFFER_SIZE;
	    }
	  }
	  if (bytesToRead == 0) {
	    return new byte[0];
	  }
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  try
	  {
	    BufferedInputStream in = new BufferedInputStream(inStream, 65535);
	    BufferedOutputStream bout = new BufferedOutputStream(out, 65535);

	    byte[] buf = new byte[bytesToRead];

	    int numRead = 0;
	    while ((numRead = in.read(buf, 0, buf.length)) != -1)
	    {
	      bout.write(buf, 0, numRead);
	    }
	    // The flush is needed so that bytes still held in bout's 65535-byte buffer reach out
	    // before toByteArray.
	    bout.flush();
	    return out.toByteArray();
	  } finally {
	    try {
	      out.close(); } catch (Exception ignored) {
	    }
	  }
	}

	public static byte[] readBytesFromStream(InputStream inStream)
	  throws Exception
	{
	  return readBytesFromStream(inStream, -1);
	}
	
	public static void writeStringToStream(String data, OutputStream outStream)
	  throws Exception
	{
	  if ((outStream == null) || (data == null)) {
	    throw new NullPointerException(strings[4]);
	  }
	  BufferedOutputStream out = new BufferedOutputStream(outStream);
	  // Encodes with the charset named in strings[5]. Closing the buffered wrapper also closes
	  // outStream, so the next close repeats it.
	  out.write(data.getBytes(Charset.forName(strings[5])));
	  out.flush();
	  out.close();

	  outStream.close();
	}
	
	public static void writeBytesToStream(byte[] data, OutputStream outStream)
		    throws Exception
		  {
		    if ((outStream == null) || (data == null)) {
		      throw new NullPointerException(strings[6]);
		    }
		    BufferedOutputStream out = new BufferedOutputStream(outStream);

		    out.write(data);
		    out.flush();
		    out.close();

		    outStream.close();
		  }
	
	public static void writeToStream(InputStream inStream, OutputStream outStream)
	  throws Exception
	{
	  byte[] buf = new byte[BUFFER_SIZE];

	  BufferedOutputStream out = new BufferedOutputStream(outStream);
	  BufferedInputStream in = new BufferedInputStream(inStream);

	  int numRead = 0;
	  while ((numRead = in.read(buf)) != -1)
	  {
	    out.write(buf, 0, numRead);
	  }
	  out.flush();

	  out.close();
	  in.close();
	}
	
	public static void writeToStreamNoBuffer(InputStream inStream, OutputStream outStream)
	  throws Exception
	{
	  byte[] buf = new byte[BUFFER_SIZE];

	  int numRead = 0;
	  while ((numRead = inStream.read(buf)) != -1) {
	    outStream.write(buf, 0, numRead);
	  }
	  outStream.flush();
	  outStream.close();

	  inStream.close();
	}
	
	public static void writeToStreamNoClose(InputStream inStream, OutputStream outStream)
	  throws Exception
	{
	  // Uses an 8192-byte buffer and only flushes, so the caller can keep writing to outStream
	  // afterwards.
	  byte[] buf = new byte[8192];

	  int numRead = 0;
	  while ((numRead = inStream.read(buf)) != -1)
	  {
	    outStream.write(buf, 0, numRead);
	  }
	  outStream.flush();
	}
	
	public static InputStream convertToStream(String buf) throws Exception
	{
	  // Encodes with the charset named in strings[2]. A null buf throws NullPointerException from
	  // getBytes.
	  ByteArrayInputStream stream = new ByteArrayInputStream(buf.getBytes(strings[2]));

	  return stream;
	}
	
	private static final String[] strings;
	
	// decodes the obfuscated string table
	static
	{
	  charsetName = decode("");
	  String[] encoded = new String[] { "", "\136\007\000\057\040", "\136\007\000\057\040", "", "", "\136\007\000\057\040", "" };
	  strings = new String[encoded.length];
	  for (int n = 0; n < encoded.length; n++)
	  {
	    strings[n] = decode(encoded[n]);
	  }
	}

	/**
	 * Uses the same position-keyed XOR scheme as the other helpers, with its own five keys.
	 */
	private static String decode(String encoded)
	{
	  char[] chars = encoded.toCharArray();
	  for (int i = 0; i < chars.length; i++)
	  {
	    int key;
	    switch (i % 5) {
	    case 0:  key = 11; break;
	    case 1:  key = 83; break;
	    case 2:  key = 70; break;
	    case 3:  key = 2; break;
	    default: key = 24; break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	  }
	  return new String(chars).intern();
	}
}
