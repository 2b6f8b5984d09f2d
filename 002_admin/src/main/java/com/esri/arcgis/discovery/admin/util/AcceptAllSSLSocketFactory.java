/*
 * Wraps a JSSE SSLSocketFactory taken from its own SSLContext and forwards every socket and
 * cipher-suite call to it. The constructor must build that delegate before any other method is
 * used, because each of them calls through it.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{
  /**
   * Set only in the constructor; it stays null when getting or initializing the SSLContext throws.
   */
  private SSLSocketFactory delegate;
  private static final String protocol = decode("");

  // Decodes a string stored XOR-encoded with a five-value key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 13; break;
        case 1: key = 95; break;
        case 2: key = 49; break;
        case 3: key = 126; break;
        default: key = 24; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public AcceptAllSSLSocketFactory()
  {
    try
    {
      SSLContext ctx = SSLContext.getInstance(protocol);
      // Null key and trust manager arrays make JSSE use its default installed managers, and the
      // SecureRandom seeds the context.
      ctx.init(null, null, new SecureRandom());
      delegate = ctx.getSocketFactory();
    }
    catch (Exception ex)
    {
      // The failure is printed to standard error but not rethrown, so construction completes
      // without a delegate.
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Builds a new factory, and so a new SSLContext, on every call instead of reusing one.
   */
  public static SocketFactory getDefault()
  { return new AcceptAllSSLSocketFactory(); }

  public String[] getDefaultCipherSuites()
  { return delegate.getDefaultCipherSuites(); }

  public String[] getSupportedCipherSuites()
  { return delegate.getSupportedCipherSuites(); }

  /**
   * Layers TLS over an already connected socket; with autoClose true, closing the returned socket
   * also closes s.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException
  { return delegate.createSocket(s, host, port, autoClose); }

  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
  { return delegate.createSocket(host, port); }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
    throws IOException, UnknownHostException
  { return delegate.createSocket(host, port, localHost, localPort); }

  public Socket createSocket(InetAddress host, int port)
    throws IOException
  { return delegate.createSocket(host, port); }

  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
    throws IOException
  { return delegate.createSocket(host, port, localHost, localPort); }
}
