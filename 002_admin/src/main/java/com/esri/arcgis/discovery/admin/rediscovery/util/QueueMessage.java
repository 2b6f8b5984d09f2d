/*
 * A serializable message that carries a fully qualified service name and a map of named
 * attributes. The public constants are the attribute names used as map keys. setAttribute accepts
 * only null or Serializable values, so the whole message, including its map, stays serializable.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final String SERVICE_NAME = "ServiceName";
  public static final String SERVICE_TYPE = "ServiceType";
  public static final String FOLDER_NAME = "FolderName";
  public static final String JNDI_NAME = "JndiName";
  

  public static final String REQUEST_TARGET = "RequestTarget";
  
  public static final String JOB_ID = "JobID";
  public static final String JOB_DIRECTORY = "JobDirectory";
  public static final String JOBS_DIRECTORY = "JobsDirectory";
  public static final String JOB_REGISTRY_DIRECTORY = "JobRegistryDirectory";
  
  public static final String NUM_OF_INSTANCES = "NumberOfInstances";
  public static final String REQ_CTX_URL = "RequestContextURL";
  public static final String REQ_USER = "RequestUser";
  public static final String REQ_USER_ROLES = "RequestUserRoles";
  public static final String REQ_PROPS = "requestProperties";
  /**
   * Setting a name again replaces its earlier value. getAttribute returns null both for an unknown
   * name and for a stored null.
   */
  private Map<String, Object> attributes = new HashMap();
  private String fqsn = null;
  
  public QueueMessage(String fqServiceName)
  {
    Args.checkForNull(new Object[] { fqServiceName });
    // Required and fixed at construction, because there is no setter.
    fqsn = fqServiceName;
  }
  
  public String getFQSN() {
    return fqsn;
  }
  
  public Object getAttribute(String name) {
    return attributes.get(name);
  }
  
  public void setAttribute(String name, Object object) throws Exception
  {
    // Null is allowed. Any other value must be Serializable, or the call throws before the map
    // changes.
    if ((object != null) && (!(object instanceof Serializable))) {
      throw new Exception(notSerializableMessage);
    }
    attributes.put(name, object);
  }
  
  private static final String notSerializableMessage;
  
  static
  {
    // Decodes the message once at class load. Each character is XORed with keys[i % 5], the same
    // cycling scheme as the other decode helpers in this package.
    int[] keys = { 76, 26, 52, 77, 40 };
    char[] decodedChars = "".toCharArray();
    for (int i = 0; i < decodedChars.length; i++) {
      decodedChars[i] = ((char)(decodedChars[i] ^ keys[i % keys.length]));
    }
    notSerializableMessage = new String(decodedChars).intern();
  }
}
