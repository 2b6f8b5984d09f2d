/*
 * Loads one properties resource when the class is first used and serves its values by key, with
 * the public constants giving the key names that callers pass to get. The resource name is stored
 * masked and unmasked by decode while the class loads. If the resource is absent or cannot be
 * parsed, the static initializer throws, so the first use of the class fails with
 * ExceptionInInitializerError and later uses fail with NoClassDefFoundError. After loading
 * succeeds, get throws for a key the file lacks instead of returning null.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.InputStream;
import java.util.Properties;

public class AdminProperties {
  public static final String ADMIN_PROP_FILE = "admin.properties";

  /**
   * Each constant's value is the exact, case-sensitive key that get looks up, so renaming a value
   * here also requires changing the matching line in the properties file.
   */
  public static final String DEFAULT_HTTP_PORT = "DEFAULT_HTTP_PORT";
  public static final String DEFAULT_HTTPS_PORT = "DEFAULT_HTTPS_PORT";
  public static final String DEFAULT_CLUSTER_NAME = "DEFAULT_CLUSTER_NAME";
  public static final String GERONIMO_VERSION = "GERONIMO_VERSION";

  public static final String MAX_APPSERVER_START_TIME_MINS = "MAX_APPSERVER_START_TIME_MINS";
  public static final String MAX_APPSERVER_STOP_TIME_MINS = "MAX_APPSERVER_STOP_TIME_MINS";
  public static final String MAX_LOCK_WAIT_TIME_MINS = "MAX_LOCK_WAIT_TIME_MINS";
  public static final String MAX_SERVICE_START_TIME_MINS = "MAX_SERVICE_START_TIME_MINS";
  public static final String MAX_SERVICE_STOP_TIME_MINS = "MAX_SERVICE_STOP_TIME_MINS";
  public static final String MAX_PER_SERVICE_STOP_TIME_MINS = "MAX_PER_SERVICE_STOP_TIME_MINS";
  public static final String MAX_PER_SERVICE_START_TIME_MINS = "MAX_PER_SERVICE_START_TIME_MINS";
  public static final String MAX_SERVICE_GET_STAT_TIME_MINS = "MAX_SERVICE_GET_STAT_TIME_MINS";
  public static final String MAX_REGISTER_SOE_TIME_MINS = "MAX_REGISTER_SOE_TIME_MINS";
  public static final String MAX_UNREGISTER_SOE_TIME_MINS = "MAX_UNREGISTER_SOE_TIME_MINS";
  public static final String MAX_IDENTITY_STORE_UPDATE_TIME_MINS = "MAX_IDENTITY_STORE_UPDATE_TIME_MINS";

  public static final String APPSERVER_USER = "APPSERVER_USER";

  public static final String DC_USERNAME_ATTRIBUTE = "DC_USERNAME_ATTRIBUTE";
  public static final String DC_USERS_CLASS_FILTER = "DC_USERS_CLASS_FILTER";
  public static final String DC_ROLENAME_ATTRIBUTE = "DC_ROLENAME_ATTRIBUTE";
  public static final String DC_GROUPS_CLASS_FILTER = "DC_GROUPS_CLASS_FILTER";
  public static final String DC_MEMBER_ATTRIBUTE_IN_ROLES = "DC_MEMBER_ATTRIBUTE_IN_ROLES";
  public static final String DC_MEMBER_OF_ATTRIBUTE_IN_ROLES = "DC_MEMBER_OF_ATTRIBUTE_IN_ROLES";
  public static final String DC_MEMBER_OF_ATTRIBUTE_IN_USERS = "DC_MEMBER_OF_ATTRIBUTE_IN_USERS";

  public static final String DEFAULT_ARCGIS_MESSAGE_VERSION = "DEFAULT_ARCGIS_MESSAGE_VERSION";
  public static final String CURRENT_STORE_VERSION = "CURRENT_STORE_VERSION";
  public static final String DEFAULT_SHORT_TOKEN_TIMEOUT = "DEFAULT_SHORT_TOKEN_TIMEOUT";
  public static final String DEFAULT_LONG_TOKEN_TIMEOUT = "DEFAULT_LONG_TOKEN_TIMEOUT";
  public static final String DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST";
  public static final String DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST";
  public static final String DEFAULT_UPLOAD_ITEMINFO_WHITELIST = "DEFAULT_UPLOAD_ITEMINFO_WHITELIST";

  public static final String SCHEDULER_POLL_INTERVAL = "SCHEDULER_POLL_INTERVAL";
  public static final String SCHEDULER_SCAN_INTERVAL = "SCHEDULER_SCAN_INTERVAL";

  public static final String OUTPUT_DIR_PROPERTY_NAMES = "OUTPUT_DIR_PROPERTY_NAMES";
  public static final String VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES = "VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES";

  public static final String SYNC_GERONIMO_CONFIG_XML = "SYNC_GERONIMO_CONFIG_XML";

  public static final String MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS = "MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS";
  public static final String FAILED_ATTEMPTS_SPAN_TIME_IN_MIN = "FAILED_ATTEMPTS_SPAN_TIME_IN_MIN";
  public static final String LOCKOUT_DURATION_TIME_IN_MIN = "LOCKOUT_DURATION_TIME_IN_MIN";

  public static final String USER_ACCOUNT_LOCKOUT_ENABLED = "USER_ACCOUNT_LOCKOUT_ENABLED";

  public static final String ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP = "ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP";

  public static final String DC_SUPPORT_NESTED_GROUPS = "DC_SUPPORT_NESTED_GROUPS";

  public static final String AD_BAD_IP_LIST_TIMEOUT_MINS = "AD_BAD_IP_LIST_TIMEOUT_MINS";
  public static final String AD_LDAP_CONNECTION_TIMEOUT_MILLS = "AD_LDAP_CONNECTION_TIMEOUT_MILLS";
   
  public static final String LDAP_CONNECTION_CACHE_TIMEOUT = "LDAP_CONNECTION_CACHE_TIMEOUT";
  public static final String USE_SERVICES_CACHE = "USE_SERVICES_CACHE";  

  public static final String GLOBAL_LOCK_MODE = "GLOBAL_LOCK_MODE";
  public static final String READ_ONLY_MODE_COPY_CONFIG_LOCAL = "READ_ONLY_MODE_COPY_CONFIG_LOCAL";
  public static final String READ_ONLY_MODE_RESTART_SERVICES = "READ_ONLY_MODE_RESTART_SERVICES";
    
  public static final String ALLOWED_HTTPS_PROTOCOLS = "ALLOWED_HTTPS_PROTOCOLS";
  public static final String ALLOWED_CIPHER_SUITES = "ALLOWED_CIPHER_SUITES";
  public static final String DEFAULT_HTTPS_PROTOCOLS = "DEFAULT_HTTPS_PROTOCOLS";
  public static final String DEFAULT_CIPHER_SUITES = "DEFAULT_CIPHER_SUITES";

  public static final String USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES = "USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES";

  public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG";
  public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG";

  public static final String HTTP_CLIENT_MAX_TOTAL_CONNECTIONS = "HTTP_CLIENT_MAX_TOTAL_CONNECTIONS";
  public static final String HTTP_CLIENT_MAX_PER_ROUTE_CONNECTIONS = "HTTP_CLIENT_MAX_PER_ROUTE_CONNECTIONS";
    
  /**
   * Assigned only by the static initializer and never replaced, so every call to get reads the
   * same table.
   */
  private static Properties properties;

  /**
   * Declared above the static block, so its initializer runs first and the name is ready for the
   * not-found message built there.
   */
  private static final String adminPropFileName = decode("\116\137\013\016\032\001\113\024\010\004\112\111\022\016\021\134");

  static {
    try {
      properties = null;
      InputStream in = FileUtil.getFileResourceAsStream(AdminProperties.class, decode("\116\137\013\016\032\001\113\024\010\004\112\111\022\016\021\134"));
      // A null stream means the resource could not be located, which is reported with the unmasked
      // file name.
      if (in == null) { 
        throw new Exception(AgsadminLogCode.ADMIN_PROP_FILE_NOT_FOUND.params(adminPropFileName).message());
      }
      properties = new Properties();
      // Parses key=value lines, and when a key appears more than once the later line wins.
      properties.load(in);
    }
    catch (Exception  e) {
      // A static initializer cannot throw checked exceptions, so both the not-found case and load
      // failures are wrapped here.
      throw new RuntimeException(e);
    }
  }
  
  // Return the property value. Throws exception if property is missing.
  public static String get(String propName) throws RuntimeException { 
    // A key that is present but has an empty value passes this check and returns an empty string;
    // only an absent key throws.
    if (!(properties.containsKey(propName))) {
      throw new RuntimeException(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params(propName).message());
    }
    return properties.getProperty(propName);
  }

  // Strings are stored masked with a five-value XOR key.
  private static String decode(String value) {
    // Each character is XORed with key[i % 5], so the key repeats every five characters; for
    // example, 'A' (65) at index 0 becomes 65 ^ 47 = 110, and XORing 110 with 47 restores 65, so
    // the same routine both masks and unmasks.
    int[] key = {47, 59, 102, 103, 116};
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }
}
