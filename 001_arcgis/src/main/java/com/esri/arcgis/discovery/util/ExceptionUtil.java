package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

/**
 * A utility class to extract custom information of interest from exceptions.
 */
public class ExceptionUtil {
  /**
   * Converts a Throwable object into a String containing the entire
   * exception stack trace
   * 
   * @param t
   *            The Throwable object to be formatted
   * @return The formatted string containing the exception stack trace
   */
  public static String getExceptionString(Throwable t) {
    StringWriter sWriter = new StringWriter();
    PrintWriter pWriter = new PrintWriter(sWriter);

    t.printStackTrace(pWriter);

    return sWriter.toString();
  }

  // marker string
  private static final String prefixMarker = decode("");

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 31;
          break;
        case 1:
          key = 124;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 43;
          break;
        default:
          key = 93;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Returns the part of the exception message that follows the last
   * marker, or the whole message if no marker is present
   * 
   * @param t
   *            The Throwable instance whose exception message is to be
   *            extracted
   * @return A string that represents the actual exception thrown
   */
  public static String stripExceptionString(Throwable t) {
    return stripExceptionString(t.getLocalizedMessage());
  }

  /**
   * Returns the part of the exception message that follows the last
   * marker, or the whole message if no marker is present
   * 
   * @param exceptionString
   *            The String representation of the exception to parse
   * @return A string that represents the actual exception thrown
   */
  public static String stripExceptionString(String exceptionString) {
    // If the given exception string object is null, then return null
    if (exceptionString == null)
      return null;
    String remoteError = null;
    // Got the last index of the marker in the string
    int index = exceptionString.lastIndexOf(prefixMarker);
    if (index != -1) {
      // There is a custom server error string present in the
      // exception string, extract it.
      remoteError = exceptionString.substring(
          index + 5).trim();
    }
    return remoteError != null ? remoteError : exceptionString;
  }

  /**
   * Determines if encountered a java.lang.InterruptedException in the
   * causal chain of the exception.
   * 
   * @param ex
   *            Exception
   * @return true if java.lang.InterruptedException is present in the
   *         causal chain of the exception.
   */
  public static boolean isInterruptedException(Exception ex) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable cause = ex;
    while (cause != null) {
      // Each level in the causal chain is checked using instanceof
      // operator.
      if (cause instanceof InterruptedException) {
        // The cause of the passed exception is a java.lang.InterruptedException
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Obtains the java.lang.InterruptedException from the causal chain
   * of the top exception.
   * 
   * @param ex
   *            Exception.
   * @return InterruptedException if java.lang.InterruptedException is present in the
   *         causal chain of the exception, otherwise null.
   */
  public static InterruptedException getInterruptedException(Exception ex) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable cause = ex;
    while (cause != null) {
      // The cause of the passed exception is a java.lang.InterruptedException
      if (cause instanceof InterruptedException) {
        return (InterruptedException) cause;
      }
      cause = cause.getCause();
    }
    return null;
  }

  /**
   * Returns the cause of the top execption thrown if it is of type java.util.concurrent.ExecutionException,
   * else returns the top exception. Exception Cases like java.util.concurrent.ExecutionException
   * allow us to get a hold of the actual exception to analyze.
   * 
   * @param outer Exception 
   * @return Exception thrown if java.util.concurrent.ExecutionException, else the
   * parameter Exception.     
   */
  public static Throwable getActualCause(Exception outer) {
    Throwable e = outer;
    if (e instanceof ExecutionException) {
      e = outer.getCause();
    }
    return e;
  }

  /**
   * Determines whether a java.rmi.ConnectException is present in the
   * causal chain of the exception.
   * 
   * @param ex
   *            Exception instance
   * @return true if java.rmi.ConnectException is present in the
   *         casual chain of the exception.
   */
  public static boolean isConnectException(Exception ex) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable cause = ex;
    while (cause != null) {
      // Each level in the causal chain is checked using instanceof
      // operator.
      if (cause instanceof ConnectException) {
        // The cause of the passed exception is a java.rmi.ConnectException
        return true;
      }
      cause = cause.getCause();
    }

    return false;
  }

  /**
   * Obtains the java.rmi.ConnectException from the causal chain of the
   * top exception, otherwise null.
   * 
   * @param ex
   *            Exception
   * @return java.rmi.ConnectException thrown otherwise null.
   */
  public static ConnectException getConnectException(Exception ex) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable cause = ex;
    while (cause != null) {
      // The cause of the passed exception is a java.rmi.ConnectException.
      if (cause instanceof ConnectException) {
        return (ConnectException) cause;
      }
      cause = cause.getCause();
    }
    return null;
  }

  /**
   * Checks if the particular cause is present in the causal chain
   * of the top exception.
   * 
   * @param t
   * @param cause
   * @return true if an instance of the cause class is present
   */
  public static boolean contains(Throwable t, Class<?> cause) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable thr = t;
    while (thr != null) {
      if (cause.isInstance(thr)) {
        return true;
      }
      thr = thr.getCause();
    }
    return false;
  }

  /**
   * Returns the first instance of the particular cause in the causal chain
   * of the top exception.
   * 
   * @param t
   * @param cause
   * @return the matching Throwable, otherwise null
   */
  public static Throwable getContained(Throwable t, Class<?> cause) {
    // Iterate through the causal chain. Each Throwable
    // has a method to get its cause.
    Throwable thr = t;
    while (thr != null) {
      if (cause.isInstance(thr)) {
        return thr;
      }
      thr = thr.getCause();
    }
    return null;
  }

  /**
   * Examines each level of causal-chain exception for an occurrence of the particular string. 
   * The string and the messages are compared in lower-case normalized form.
   * 
   * @param t
   *            Exception.
   * @param compareString
   * @return true if the string is present in the causal
   *         chain of the exception.
   */
  public static boolean containsMessage(Throwable t, String compareString) {
    compareString = StringUtil.normalize(compareString, StringUtil.LOWER);
    Throwable cause = t;
    while (cause != null) {
      // get the message
      String msg = cause.getMessage();

      // compare & return
      if (msg != null
          && (StringUtil.normalize(msg, StringUtil.LOWER)).contains(compareString)) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }
}
