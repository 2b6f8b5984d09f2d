/*
 * Validates credentials, issues tokens and exposes public-key data and string decryption by
 * delegating to a TokenManager from SecurityFactory and to the SiteManager singleton. The
 * constructor acquires both. When system properties are available, it also copies a web-context
 * setting into the shared Util.webContextUrl, using an empty string if the setting is absent. Any
 * failure during construction surfaces as a TokenHandlerException carrying the cause's localized
 * message; the other methods call straight through to the two objects.
 */
package com.esri.arcgis.discovery.security.token.handler;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;
import com.esri.arcgis.discovery.security.util.Util;

public class TokenHandler
{
  TokenManager tokenManager = null;
  SiteManager siteManager = null;
  
  public TokenHandler()
    throws TokenHandlerException
  {
    boolean flag = TokenHandlerException.b;
    this.tokenManager = null;
    this.siteManager = null;
    try
    {
      this.tokenManager = SecurityFactory.newTokenManager();
      // A null manager raises TokenHandlerException, which the catch below wraps again, keeping
      // only its localized message.
      if (this.tokenManager != null)
      {
        this.siteManager = SiteManager.getInstance();
        // If getInstance returns null, construction still succeeds with siteManager null and
        // Util.webContextUrl unchanged.
        if (this.siteManager != null)
        {
          SystemProperties sysProps = this.siteManager.getSystemManager().getProperties();
          if (sysProps != null) {
            Util.webContextUrl = sysProps.optString(webContextKey, "");
          }
        }
      }
      else
      {
        throw new TokenHandlerException(SecurityLogCode.TH_UNABLE_TO_GET_INSTANCE.message());
      }
    }
    catch (Exception e)
    {
      throw new TokenHandlerException(e.getLocalizedMessage());
    }
    if (!flag) {
      return;
    }
    Util.b = !Util.b;
  }
  
  public boolean validateUser(String username, String password)
    throws AGSSecurityException, Exception
  {
    return this.siteManager.getSecurityManager().validateUser(username, password);
  }
  
  /**
   * Builds TokenParams from the username, client name, client type and expiry string, then asks
   * the TokenManager to generate the token; an AGSSecurityException from generation propagates
   * unchanged.
   */
  public Token getToken(String username, String roles, String clientName, String clientType, String expiry)
    throws AGSSecurityException, Exception
  {
    boolean flag = TokenHandlerException.b;
    Token token = null;
    TokenParams params = new TokenParams();
    try
    {
      params.setUsername(username);
      params.setClient(clientName);
      // The client type is stored as the token parameters' id.
      params.setId(clientType);
      params.setExpires(expiry);
      token = this.tokenManager.generateToken(params);
      if (!Util.b) {
        return token;
      }
    }
    catch (AGSSecurityException e)
    {
      throw e;
    }
    TokenHandlerException.b = !flag;
    return token;
  }
  
  public String[] getPublicKey()
  {
    return this.siteManager.getPublicAndModulus();
  }
  
  public String decryptString(String encryptedString)
    throws Exception
  {
    return this.siteManager.decryptString(encryptedString);
  }
  
  // Undoes the repeating-key XOR applied to the embedded string literal
  private static String decode(String encoded, int[] key)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char)(chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }
  
  /**
   * Key looked up in the system properties by the constructor to fill Util.webContextUrl.
   */
  private static final String webContextKey = decode("", new int[] { 9, 70, 57, 37, 76 });
}
