/*
 * Issues admin tokens through the site's admin TokenManager, naming the config store's site key as
 * the user and a fixed decoded client id as the client. When no referer is given, the token id
 * falls back to a random value fixed for the life of the process.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

public class AdminTokenUtil
{
  private static final String clientId = decode("\055\071\147\157\021\072\056");
  /**
   * Generated once when the class loads, so every token made without a referer in the same JVM
   * shares this id, and a restart gives a new one.
   */
  public static final String ADMIN_REFERER = UUID.randomUUID().toString();

  public static boolean useRefererOverride;

  // Decodes a string stored XOR-encoded with a five-value key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 95; break;
        case 1: key = 92; break;
        case 2: key = 1; break;
        case 3: key = 10; break;
        default: key = 99; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Same as the two-argument form with a null referer, which makes the token id ADMIN_REFERER.
   */
  public static String generateAdminToken(ConfigStore configStore)
    throws Exception
  { return generateAdminToken(configStore, null); }

  public static String generateAdminToken(ConfigStore configStore, String referer)
    throws Exception
  {
    // Checked before any use, since the site key is read from the store below.
    Args.checkForNull(new Object[]{ configStore });
    TokenManager tokenManager = SiteManager.getInstance().getAdminTokenManager();
    TokenParams tokenParams = new TokenParams();
    tokenParams.setUsername(configStore.getSiteKey());
    tokenParams.setClient(clientId);
    // A null referer selects ADMIN_REFERER; otherwise the caller's value is the id, so passing
    // "abc" gives a token whose id is "abc".
    if (referer == null)
      tokenParams.setId(ADMIN_REFERER);
    else
      tokenParams.setId(referer);
    return tokenManager.generateToken(tokenParams).getTokenString();
  }
}
