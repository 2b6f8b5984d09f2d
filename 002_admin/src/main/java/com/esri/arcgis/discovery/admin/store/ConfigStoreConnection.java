/*
 * Holds the settings that say where a configuration store lives: its type, a store class name, a
 * connection string, an optional secret kept in the form returned by the shared cryptographer, a
 * site stamp, a status, a local repository path and a lock type. An instance can be built from a
 * type alone, from an XML properties file read by the String constructor, or from a JSON string
 * through fromJSONString. It is written back out through toProperties and writeToFile, or through
 * toJSON. Every property and JSON key name used here is looked up by index in decodedStrings,
 * which the static block fills before any other code in the class runs. equals and isSameLocation
 * compare two connections; for file system stores equals can check for a site stamp file on disk.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ConfigStoreConnection {
   public static final String TYPE = "";
   public static final String CLASS = "";
   public static final String CONNECTION_STRING = "";
   public static final String CONNECTION_SECRET = "";
   public static final String SITE_STAMP = "";
   public static final String STATUS = "";
   public static final String LOCAL_REPOSITORY_PATH = "";
   public static final String LOCK_TYPE = "";
   private ConfigStoreType configStoreType = null;
   private String connectionString = null;
   private String connectionSecret = null;
   private String configStoreClassName = null;
   private String siteStamp = null;
   private String status = null;
   /**
    * Each instance starts with the default repository directory from PathFinder. The file
    * constructor and fromJSONString replace it only when their input carries the matching key.
    */
   private String localRepositoryPath = PathFinder.getDefaultLocalRepositoryDir(false);
   private String lockType = null;
   /**
    * Shared by all instances and created once in the static block. setConnectionSecret passes
    * plaintext through encrypt, and getConnectionSecret passes the stored value through decrypt.
    */
   private static AESCryptographer cryptographer;
   /**
    * Code reads these entries by fixed index, so the order of the array in the static block must
    * not change. Several indexes hold identical encoded entries, and a read must use an index
    * whose entry matches the one used when the value was written.
    */
   private static final String[] decodedStrings;

   static {
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "\160\133\004\011\003\056", "\055\101\004\015", "\160\133\004\011\003\056", "\055\101\004\015", "", "", "",
         "", "", "", "", "", "", "", "\052\121\000\015", "\052\121\000\015", "\075\107\036\006\013\075\134\031\007\000\015\134\002\001\000\071",
         "\055\134\021\034\033\055", "\075\107\036\006\013\075\134\031\007\000\015\134\002\001\000\071", "\075\104\021\033\035", "\075\107\036\006\013\075\134\031\007\000\015\134\002\001\000\071", "\052\121\000\015", "\075\107\036\006\013\075\134\031\007\000\015\115\023\032\013\052", "\062\107\023\011\002\014\115\000\007\035\067\134\037\032\027\016\111\004\000", "\062\107\023\003\072\047\130\025", "\075\107\036\006\013\075\134\031\007\000\015\115\023\032\013\052", "\062\107\023\003\072\047\130\025",
         "\062\107\023\011\002\014\115\000\007\035\067\134\037\032\027\016\111\004\000", "\075\107\036\016\007\071\005\023\011\015\066\115", "\075\107\036\006\013\075\134\031\007\000\015\115\023\032\013\052", "\075\107\036\006\013\075\134\031\007\000\015\134\002\001\000\071", "\062\107\023\003\072\047\130\025", "\055\134\021\034\033\055", "\052\121\000\015", "\062\107\023\011\002\014\115\000\007\035\067\134\037\032\027\016\111\004\000", "\075\104\021\033\035"
      };
      // Each entry is decoded once, at class load, so later lookups are plain array reads.
      String[] decoded = new String[encoded.length];
      for(int index = 0; index < encoded.length; index++) {
         decoded[index] = decode(encoded[index]);
      }
      decodedStrings = decoded;
      // Runs after the decoding loop, so the cryptographer exists before any constructor or static
      // method can use it.
      cryptographer = new AESCryptographer();
   }

   // Reverses the XOR scrambling applied to the stored string constants.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; index++) {
         int key;
         // The key cycles through five fixed values by character position. For a 7-character
         // input, positions 0 to 4 use the five keys in turn, and positions 5 and 6 reuse the keys
         // of positions 0 and 1. Because XOR undoes itself, applying the same function twice gives
         // back the input.
         switch(index % 5) {
         case 0:
            key = 94;
            break;
         case 1:
            key = 40;
            break;
         case 2:
            key = 112;
            break;
         case 3:
            key = 104;
            break;
         default:
            key = 110;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      // Interning makes equal decoded entries share one String instance.
      return new String(chars).intern();
   }

   /**
    * Only the type is set; the class name and connection string stay null. They must be set before
    * toProperties is called, because Properties.setProperty throws NullPointerException on a null
    * value.
    */
   public ConfigStoreConnection(ConfigStoreType type) {
      Args.checkForNull(type);
      this.configStoreType = type;
   }

   /**
    * Reads a connection file in the Properties XML format. Two keys must be present before any
    * value is read, and a missing one raises IllegalArgumentException with the log-code message.
    * Only FileNotFoundException is turned into InvalidSiteException; other read or parse errors
    * propagate unchanged. The stream is closed in finally, and any error while closing is dropped.
    */
   public ConfigStoreConnection(String connFilePath) throws Exception {
      Args.checkForNull(connFilePath);
      FileInputStream stream = null;

      try {
         stream = new FileInputStream(connFilePath);
         Properties properties = new Properties();

         try {
            properties.loadFromXML(stream);
            if(!properties.containsKey(decodedStrings[37])) {
               throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(new Object[]{decodedStrings[44]}).message());
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(!properties.containsKey(decodedStrings[41])) {
               throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(new Object[]{decodedStrings[43]}).message());
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            // The value is upper-cased before valueOf, so a lowercase type name in the file is
            // accepted. An unknown name makes valueOf throw IllegalArgumentException.
            this.configStoreType = ConfigStoreType.valueOf(properties.getProperty(decodedStrings[38]).toUpperCase());
            // Goes through the setter, so a stored FSConfigStore class name is mapped to
            // FSConfigPersistence here as well.
            this.setConfigStoreClass(properties.getProperty(decodedStrings[42]));
            this.connectionString = properties.getProperty(decodedStrings[39]);
            if(properties.containsKey(decodedStrings[45])) {
               // The file value is kept as read, without going through encrypt, because
               // toProperties writes the already encrypted form.
               this.connectionSecret = properties.getProperty(decodedStrings[48]);
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            this.status = properties.getProperty(decodedStrings[40]);
            if(properties.containsKey(decodedStrings[50])) {
               this.localRepositoryPath = properties.getProperty(decodedStrings[46]);
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(properties.containsKey(decodedStrings[47])) {
               this.lockType = properties.getProperty(decodedStrings[49]);
            }
         } catch (Exception e) {
            throw e;
         }
      } catch (FileNotFoundException e) {
         throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), e);
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   public String getLocalRepositoryPath() {
      return this.localRepositoryPath;
   }

   public void setLocalRepositoryPath(String localRepositoryPath) {
      this.localRepositoryPath = localRepositoryPath;
   }

   /**
    * The result is the repository path, a separator and a fixed subdirectory name. For example, a
    * repository of "/repo" gives "/repo" + separator + name. The next three getters build their
    * paths the same way, each with its own name.
    */
   public String getLocalConfigStorePath() {
      return this.getLocalRepositoryPath() + File.separator + decodedStrings[51];
   }

   public String getLocalInputDirPath() {
      return this.getLocalRepositoryPath() + File.separator + decodedStrings[21];
   }

   public String getLocalServerDirPath() {
      return this.getLocalRepositoryPath() + File.separator + decodedStrings[20];
   }

   public String getLocalTempDirPath() {
      return this.getLocalRepositoryPath() + File.separator + decodedStrings[36];
   }

   public String getLockType() {
      return this.lockType;
   }

   public void setLockType(String lockType) {
      this.lockType = lockType;
   }

   public String getStatus() {
      return this.status;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public ConfigStoreType getType() {
      return this.configStoreType;
   }

   public String getConnectionString() {
      return this.connectionString;
   }

   /**
    * A FSConfigStore class name is stored as the FSConfigPersistence class name, so
    * getConfigStoreClass returns the persistence class for either input. Any other name is stored
    * unchanged. Null is rejected by Args.checkForNull before any comparison.
    */
   public void setConfigStoreClass(String className) {
      try {
         Args.checkForNull(className);
         if(className.equals(FSConfigStore.class.getName())) {
            this.configStoreClassName = FSConfigPersistence.class.getName();
            return;
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      this.configStoreClassName = className;
   }

   public void setConnectionString(String connString) {
      Args.checkForNull(connString);
      this.connectionString = connString;
   }

   /**
    * Returns the decrypted plaintext. It returns an empty string when no secret is stored, when
    * the stored value is empty, or when decrypt throws, so callers get "" rather than null in
    * those cases.
    */
   public String getConnectionSecret() {
      try {
         try {
            return this.connectionSecret != null && !this.connectionSecret.isEmpty()?cryptographer.decrypt(this.connectionSecret):"";
         } catch (Exception e) {
            throw e;
         }
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * An empty input leaves any earlier secret in place. Otherwise the field holds the output of
    * encrypt; if encrypt throws, the earlier value is kept.
    */
   public void setConnectionSecret(String connectionSecret) {
      try {
         Args.checkForNull(connectionSecret);
         if(connectionSecret.isEmpty()) {
            return;
         }
      } catch (Exception e) {
         throw e;
      }

      try {
         this.connectionSecret = cryptographer.encrypt(connectionSecret);
      } catch (Exception e) {
         ;
      }

   }

   public void setSiteStamp(String siteStamp) {
      this.siteStamp = siteStamp;
   }

   public String getSiteStamp() {
      return this.siteStamp;
   }

   public String getConfigStoreClass() {
      return this.configStoreClassName;
   }

   /**
    * Writes the stored encrypted secret, not plaintext, so the file constructor can read it back
    * without encrypting it again. Status, lock type and secret are written only when non-null.
    * Type, class name, connection string and repository path must be non-null, because
    * Properties.setProperty throws on a null value.
    */
   public Properties toProperties() {
      Properties properties = new Properties();

      try {
         properties.setProperty(decodedStrings[56], this.configStoreType.toString());
         properties.setProperty(decodedStrings[58], this.configStoreClassName);
         properties.setProperty(decodedStrings[53], this.connectionString);
         if(this.connectionSecret != null) {
            properties.setProperty(decodedStrings[52], this.connectionSecret);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         properties.setProperty(decodedStrings[57], this.localRepositoryPath);
         if(this.status != null) {
            properties.setProperty(decodedStrings[55], this.status);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(this.lockType != null) {
            properties.setProperty(decodedStrings[54], this.lockType);
         }

         return properties;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }

   public void writeToFile(String connFilePath) throws IOException {
      Args.checkForNull(connFilePath);
      FileOutputStream stream = null;

      try {
         // Passing false as the second argument truncates any existing file instead of appending
         // to it.
         stream = new FileOutputStream(connFilePath, false);
         // Uses the same XML format that the String constructor reads, so a written file can be
         // loaded back. The second argument becomes the comment in the XML header.
         this.toProperties().storeToXML(stream, decodedStrings[27]);
         stream.flush();
      } finally {
         if(stream != null) {
            try {
               stream.flush();
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * For the AMAZON type the connection string gets a fixed prefix; for every other type it is
    * returned unchanged.
    */
   public String getLocationString() {
      String location = this.getConnectionString();
      if(this.configStoreType.equals(ConfigStoreType.AMAZON)) {
         location = decodedStrings[22] + this.getConnectionString();
      }

      return location;
   }

   /**
    * By default the secret is left out and the class name is included.
    */
   public static JSONObject toJSON(ConfigStoreConnection storeConn) {
      return toJSON(storeConn, false);
   }

   public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret) {
      return toJSON(storeConn, includeConnectionSecret, true);
   }

   /**
    * When includeConnectionSecret is true, the value written is the decrypted plaintext from
    * getConnectionSecret. When no secret is set, that call yields "", so the key is still written
    * with an empty value. Repository path, site stamp, status and lock type are added only when
    * non-null.
    */
   public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret, boolean includeClassName) {
      Args.checkForNull(storeConn);
      JSONObject object = new JSONObject();

      try {
         // Stores the enum constant itself rather than its name string.
         object.put(decodedStrings[34], storeConn.getType());
         object.put(decodedStrings[28], storeConn.getConnectionString());
         if(includeConnectionSecret && storeConn.getConnectionSecret() != null) {
            object.put(decodedStrings[30], storeConn.getConnectionSecret());
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(includeClassName) {
            object.put(decodedStrings[32], storeConn.getConfigStoreClass());
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(storeConn.getLocalRepositoryPath() != null) {
            object.put(decodedStrings[29], storeConn.getLocalRepositoryPath());
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(storeConn.getSiteStamp() != null) {
            object.put(decodedStrings[31], storeConn.getSiteStamp());
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(storeConn.getStatus() != null) {
            object.put(decodedStrings[35], storeConn.getStatus());
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      try {
         if(storeConn.getLockType() != null) {
            object.put(decodedStrings[33], storeConn.getLockType());
         }

         return object;
      } catch (IllegalArgumentException e) {
         throw e;
      }
   }

   /**
    * The JSON must hold a type key and a connection-string key; each absent key leads to its own
    * missing-parameter exception. configStoreReady is read once from ConfigStoreFactory at the
    * start. When it is true, no connection is built, and the method ends in the missing-parameter
    * exception at the bottom.
    */
   public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception {
      boolean configStoreReady = ConfigStoreFactory.configStoreReady;
      Args.checkForNull(jsonStoreConn);
      JSONObject object = new JSONObject(jsonStoreConn);

      if(object.has(decodedStrings[8])) {
         String typeName = object.getString(decodedStrings[4]);
         if(!configStoreReady) {
            if(object.has(decodedStrings[12])) {
               String connString = object.getString(decodedStrings[15]);
               if(!configStoreReady) {
                  ConfigStoreType type;
                  try {
                     // Unlike the file constructor, the name is not upper-cased, so the JSON type
                     // must match an enum constant's exact case.
                     type = ConfigStoreType.valueOf(typeName);
                  } catch (Exception e) {
                     // list the valid types in the error message
                     String validTypes = "";
                     ConfigStoreType[] types = ConfigStoreType.values();
                     int index = 0;
                     while(index < types.length) {
                        // Builds the message list by appending each type followed by a separator
                        // entry.
                        validTypes = validTypes + types[index] + decodedStrings[1];
                        index++;
                        if(configStoreReady) {
                           break;
                        }
                     }

                     throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(new Object[]{decodedStrings[13], validTypes}).message());
                  }

                  // Optional keys are applied through the setters, so a plaintext secret is
                  // encrypted by setConnectionSecret and a FSConfigStore class name is mapped.
                  // Keys that are absent leave the defaults from construction in place.
                  ConfigStoreConnection connection = new ConfigStoreConnection(type);
                  connection.setConnectionString(connString);
                  if(object.has(decodedStrings[6])) {
                     connection.setConnectionSecret(object.getString(decodedStrings[7]));
                  }

                  if(object.has(decodedStrings[0])) {
                     connection.setLockType(object.getString(decodedStrings[17]));
                  }

                  if(object.has(decodedStrings[19])) {
                     connection.setConfigStoreClass(object.getString(decodedStrings[18]));
                  }

                  if(object.has(decodedStrings[11])) {
                     connection.setSiteStamp(object.getString(decodedStrings[5]));
                  }

                  if(object.has(decodedStrings[3])) {
                     connection.setStatus(object.getString(decodedStrings[14]));
                  }

                  if(object.has(decodedStrings[16])) {
                     connection.setLocalRepositoryPath(object.getString(decodedStrings[9]));
                  }

                  return connection;
               }
            }

            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{decodedStrings[2]}).message());
         }
      }

      throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{decodedStrings[10]}).message());
   }

   @Override
   public boolean equals(Object obj) {
      // Class names are compared ignoring case, and then the types must be identical.
      if(!(obj instanceof ConfigStoreConnection)) {
         return false;
      }

      ConfigStoreConnection connection = (ConfigStoreConnection)obj;
      if(!StringUtils.equalsIgnoreCase(connection.getConfigStoreClass(), this.configStoreClassName)) {
         return false;
      }

      if(this.getType() != connection.getType()) {
         return false;
      }

      switch(this.getType()) {
      case FILESYSTEM:
         // file system stores are compared by the site stamp found under both locations
         if(FSConfigPersistence.class.getName().equals(this.getConfigStoreClass())
               && this.getConfigStoreClass().equals(connection.getConfigStoreClass())
               && this.getSiteStamp() != null) {
            // For a file system persistence store with a site stamp, a file built from each
            // connection string, a fixed directory and this object's stamp plus a suffix must
            // exist under both locations. The other object's own stamp is not consulted. If these
            // conditions are not met, the check falls through to the case-insensitive
            // connection-string comparison below.
            if(!(new File(this.getConnectionString() + File.separator + decodedStrings[24] + File.separator + this.getSiteStamp() + decodedStrings[23])).exists()) {
               return false;
            }

            return (new File(connection.getConnectionString() + File.separator + decodedStrings[26] + File.separator + this.getSiteStamp() + decodedStrings[25])).exists();
         }
         break;
      default:
         break;
      }

      return StringUtils.equalsIgnoreCase(connection.getConnectionString(), this.connectionString);
   }

   /**
    * File system stores defer to FileUtil.isSameDirectory. AMAZON and AZURE stores need connection
    * strings equal ignoring case, and decrypted secrets equal ignoring case. Any other type
    * returns false. The argument must be non-null, because its type is read first.
    */
   public boolean isSameLocation(ConfigStoreConnection other) throws Exception {
      if(this.configStoreType != other.getType()) {
         return false;
      }

      switch(this.getType()) {
      case FILESYSTEM:
         return FileUtil.isSameDirectory(this.connectionString, other.getConnectionString());
      case AMAZON:
      case AZURE:
         break;
      default:
         return false;
      }

      if(!StringUtils.equalsIgnoreCase(other.getConnectionString(), this.connectionString)) {
         return false;
      }

      // Both sides compare decrypted values, and a missing secret compares as "", so two
      // connections with no secret are treated as matching.
      if(!other.getConnectionSecret().equalsIgnoreCase(this.getConnectionSecret())) {
         return false;
      }

      return true;
   }
}
