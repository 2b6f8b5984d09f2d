package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class TomcatValve extends ValveBase
{
  private static final Logger LOG;
  private static boolean initialized;
  
  static {
    LOG = Logger.getLogger(TomcatValve.class.getName());
  }
  
  /**
   * This class's initialization: writes the pid file once when the class is loaded.
   */
  static {
    try {
      if (!initialized) {
        LOG.log(Level.FINE, decodeText(xorChars("")));
        ProcessUtil.writePidFile(decodeText(xorChars("")));
      }
      initialized = true;
    }
    catch (Exception e) {
      LOG.log(Level.FINE, decodeText(xorChars("")) + ExceptionUtil.getExceptionString(e));
      throw new RuntimeException(e);
    }
  }

  public void invoke(Request request, Response response) throws IOException, ServletException {
    getNext().invoke(request, response);
  }
  
  private static char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    int length;
    // values of two or more characters are returned unchanged; an empty value never returns
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x5f;
    return chars;
  }
  
  private static String decodeText(char[] chars) {
    int i = 0;
    // the first character is always processed, so an empty value fails here
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 95;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }
  
}
