/*
 * Wraps each HTTP request so that, when the request carries a particular parameter whose value
 * reads as true, parameter values read further down the chain are decrypted through the shared
 * SiteManager. init captures the servlet context, an admin logger and the SiteManager singleton.
 * doFilter sets the request character encoding and passes an AdminRequestWrapper down the chain.
 * The wrapper reads its enabling flag once, at construction, through getParameterIgnoreCase;
 * getParameter and getParameterValues then decrypt non-empty values. init must run before any
 * request, since the wrapper decrypts through the siteManager it sets.
 */
package com.esri.arcgis.discovery.security.token.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;
import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class TokenFilter
  implements Filter
{
  private ServletContext servletContext = null;
  private Logger logger = null;
  /**
   * Null until init runs; each AdminRequestWrapper decrypts through this instance.
   */
  private SiteManager siteManager = null;
  
  public void destroy() {}
  
  public void init(FilterConfig fConfig)
    throws ServletException
  {
    int flag = guard;
    try
    {
      this.servletContext = fConfig.getServletContext();
      this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
        PathFinder.getEtcDir(false), 
        PathFinder.getDefaultStatsDir());
      this.siteManager = SiteManager.getInstance();
      if (Util.b) {
        flag++;
        guard = flag;
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
  }
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    int flag = guard;
    HttpServletRequest httpReq = (HttpServletRequest)request;
    HttpServletResponse httpRes = (HttpServletResponse)response;
    try
    {
      // The encoding is set before the wrapper is built, because the wrapper's constructor reads
      // parameters and the servlet container ignores an encoding set after parameters are parsed.
      request.setCharacterEncoding(encoding);
      chain.doFilter(new AdminRequestWrapper(httpReq), httpRes);
    }
    catch (Throwable t)
    {
      // Anything thrown down the chain, including the RuntimeException the wrapper raises when
      // decryption fails, reaches the container as a ServletException.
      throw new ServletException(t);
    }
    if (flag == 0) {
      return;
    }
    Util.b = !Util.b;
  }
  
  /**
   * Returns the trimmed value of the first parameter whose name matches key ignoring case and
   * whose value is not empty, or null if none does. For example, key "mode" with parameters
   * "MODE"="" and "Mode"=" on " skips the empty one and returns "on".
   */
  public static String getParameterIgnoreCase(String key, ServletRequest req)
  {
    int flag = guard;
    Enumeration enames = req.getParameterNames();
    String name;
    do
    {
      if (!enames.hasMoreElements()) {
        break;
      }
      name = (String)enames.nextElement();
      if ((name.equalsIgnoreCase(key)) && (!req.getParameter(name).equals(""))) {
        return req.getParameter(name).trim();
      }
    } while (flag == 0);
    return null;
  }
  
  public class AdminRequestWrapper
    extends HttpServletRequestWrapper
  {
    boolean decryptEnabled = false;
    
    public AdminRequestWrapper(HttpServletRequest request)
    {
      super(request);
      try
      {
        // The flag is read from the unwrapped request, so it is never itself decrypted.
        // Boolean.valueOf is true only for "true" in any case; a missing parameter gives null and
        // so false, and any exception leaves decryption off.
        this.decryptEnabled = Boolean.valueOf(TokenFilter.getParameterIgnoreCase(decryptParamName, request)).booleanValue();
      }
      catch (Exception e) {}
    }
    
    public String getParameter(String paramName)
    {
      String ret = super.getParameter(paramName);
      try
      {
        if ((!this.decryptEnabled) || (ret == null)) {
          return ret;
        }
        // Empty values and the parameter named "encrypted", in any case, are returned without
        // decryption.
        if ((ret.length() > 0) && (!paramName.equalsIgnoreCase("encrypted")))
        {
          ret = TokenFilter.this.siteManager.decryptString(ret);
        }
      }
      catch (AdminException e)
      {
        // AdminException is checked, so it is rethrown unchecked to keep the overridden signature.
        throw new RuntimeException(SecurityLogCode.TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
      }
      return ret;
    }
    
    public String[] getParameterValues(String name)
    {
      int flag = guard;
      String[] ret = super.getParameterValues(name);
      try
      {
        if ((!this.decryptEnabled) || (ret == null)) {
          return ret;
        }
        if ((ret.length > 0) && (!name.equalsIgnoreCase("encrypted")))
        {
          int i = 0;
          do
          {
            if (i >= ret.length) {
              break;
            }
            // Null and empty elements are left as they are; for ["", "x"] only "x" is decrypted.
            if (ret[i] != null) {
              if (ret[i].length() > 0)
              {
                ret[i] = TokenFilter.this.siteManager.decryptString(ret[i]);
              }
            }
            i++;
          } while (flag == 0);
        }
      }
      catch (AdminException e)
      {
        throw new RuntimeException(SecurityLogCode.TF_UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
      }
      return ret;
    }
  }
  
  // Undoes the repeating-key XOR applied to the embedded string literals
  private static String decode(String encoded, int[] key)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char)(chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }
  
  private static final String altKey = decode("", new int[] { 45, 118, 12, 107, 39 });
  public static int guard = 0;
  /**
   * Derived when the class loads; doFilter applies it to every request.
   */
  private static final String encoding = decode("\170\042\112\106\037", new int[] { 45, 118, 12, 107, 39 });
  /**
   * Name of the request parameter that turns decryption on, matched ignoring case.
   */
  private static final String decryptParamName = decode("\051\067\057\127\102\074\055\051\101", new int[] { 76, 89, 76, 37, 59 });
}
