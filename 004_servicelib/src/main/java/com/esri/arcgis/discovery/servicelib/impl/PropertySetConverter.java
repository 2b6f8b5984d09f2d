/*
 * Converts between Java string maps or ServiceConfigProperties and ArcObjects property sets, in
 * both directions. For a service, the forward conversion nests the service properties under the
 * server object CLSID and adds the extension alias table, one property set per extension under its
 * alias, and an optional system set. toServiceConfigProperties reverses that layout for a given
 * CLSID. All fixed key names come from the propertyKeys table built when the class loads. Several
 * slots of that table hold identical encoded text, so entries written under one index are read or
 * removed under another.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropertySetConverter {
   /**
    * Eleven key names built by the static initializer. Slots 0, 7 and 9 are encoded identically,
    * as are slots 1 and 8, and slots 3, 5 and 10, which is how the writer and reader sides line
    * up.
    */
   private static final String[] propertyKeys;


   /**
    * A null map yields an empty PropertySet rather than null, and each entry is copied with its
    * key unchanged.
    */
   public static IPropertySet toPropertySet(Map<String, String> props) throws IOException, AutomationException {
      boolean singlePass = ConfigFactoryImpl.singlePass;
      PropertySet psProps = new PropertySet();

      if(props == null) {
         return psProps;
      } else {
         Iterator keyIt = props.keySet().iterator();

         while(keyIt.hasNext()) {
            String key = (String)keyIt.next();
            psProps.setProperty(key, props.get(key));
            if(singlePass) {
               break;
            }
         }

         return psProps;
      }
   }

   /**
    * getAllProperties fills each one-element out array with an array of names and an array of
    * values, whose entries pair up by position; both names and values are stored through toString.
    */
   public static Map<String, String> toMap(IPropertySet props) throws IOException, AutomationException {
      boolean singlePass = ConfigFactoryImpl.singlePass;
      HashMap mapProps = new HashMap();

      if(props == null) {
         return mapProps;
      } else {
         Object[] keys = new Object[1];
         Object[] values = new Object[1];
         props.getAllProperties(keys, values);
         Object[] allKeys = (Object[])keys[0];
         Object[] allValues = (Object[])values[0];

         for(int i = 0; i < allKeys.length; ++i) {
            mapProps.put(allKeys[i].toString(), allValues[i].toString());
            if(singlePass) {
               break;
            }
         }

         return mapProps;
      }
   }

   /**
    * The service's own properties go into an inner set, and the key and type entries are added
    * next to them.
    */
   public static IPropertySet toPropertySet(ServiceConfigProperties scProps) throws Exception {
      boolean singlePass = ConfigFactoryImpl.singlePass;
      PropertySet serverProps = new PropertySet();
      PropertySet serverConfigProps = new PropertySet();
      Map serviceProps = scProps.getServiceProperties();

      if(serviceProps != null) {
         Iterator keyIt = serviceProps.keySet().iterator();

         while(keyIt.hasNext()) {
            String key = (String)keyIt.next();
            serverConfigProps.setProperty(key, (String)serviceProps.get(key));
            if(singlePass) {
               break;
            }
         }
      }

      // The key is the fully qualified name built from the folder and the service name.
      String svcConfigKey = ServiceNameBuilder.buildFQServiceName(scProps.getFolder(), scProps.getServiceName(), null);
      serverConfigProps.setProperty(propertyKeys[0], svcConfigKey);
      serverConfigProps.setProperty(propertyKeys[3], scProps.getServiceType());
      // The inner set is stored under the server object CLSID, which is the key
      // toServiceConfigProperties later looks up.
      serverProps.setProperty(scProps.getServerObjectClsid(), serverConfigProps);
      Map serverAliasProps = scProps.getExtAliasTable();
      // The alias table is stored as a set, and it also supplies the top-level key for each
      // extension's properties.
      serverProps.setProperty(propertyKeys[1], toPropertySet(serverAliasProps));
      String[] exts = scProps.getAllExtensionNames();
      int idx = 0;

      while(idx < exts.length) {
         String ext = exts[idx];

         String alias = (String)serverAliasProps.get(ext);
         // An extension with no alias, or an empty one, is left out of the result.
         if(alias != null && alias.length() > 0) {
            serverProps.setProperty(alias, toPropertySet(scProps.getExtensionProperties(ext)));
         }

         ++idx;
         if(singlePass) {
            break;
         }
      }

      Map systemProps = scProps.getSystemProperties();
      // The system set is added only when system properties exist and are non-empty.
      if(systemProps != null && !systemProps.isEmpty()) {
         serverProps.setProperty(propertyKeys[2], toPropertySet(systemProps));
      }

      return serverProps;
   }

   /**
    * Rebuilds the service configuration from the set stored under givenCLSID. It throws if that
    * set is missing or if it lacks the path or the type.
    */
   public static ServiceConfigProperties toServiceConfigProperties(String givenCLSID, IPropertySet props) throws Exception {
      boolean singlePass = ConfigFactoryImpl.singlePass;
      IPropertySet serverConfigProps = (IPropertySet)props.getProperty(givenCLSID);
      if(serverConfigProps == null) {
         throw new Exception(ServiceLibLogCode.MISSING_PROPERTIES.params(propertyKeys[4]).message());
      } else {
         String path = (String)serverConfigProps.getProperty(propertyKeys[7]);
         String serviceType = (String)serverConfigProps.getProperty(propertyKeys[10]);
         if(path == null || serviceType == null) {
            throw new Exception(ServiceLibLogCode.MISSING_PROPERTIES.params(propertyKeys[6]).message());
         }

         String folder = null;
         // Only the first slash splits the path: "Maps/World" gives folder "Maps" and name
         // "World", a path without a slash gives a null folder, and "a/b/c" gives folder "a" and
         // name "b/c".
         String[] pathParts = splitOnSlash(path);
         if(pathParts.length == 2) {
            folder = pathParts[0];
         }

         String svcName = pathParts[pathParts.length - 1];
         // The path and type entries (slots 9 and 5 match slots 7 and 10) are removed from the
         // caller's set, so they do not reappear among the service properties.
         serverConfigProps.removeProperty(propertyKeys[9]);
         serverConfigProps.removeProperty(propertyKeys[5]);
         HashMap serviceProps = new HashMap();
         Object[] ks = new Object[1];
         Object[] vs = new Object[1];
         serverConfigProps.getAllProperties(ks, vs);
         Object[] allKeys = (Object[])ks[0];
         Object[] allValues = (Object[])vs[0];

         for(int i = 0; i < allKeys.length; ++i) {
            serviceProps.put(allKeys[i].toString(), allValues[i].toString());
            if(singlePass) {
               break;
            }
         }

         ServiceConfigProperties scProps = new ServiceConfigProperties(folder, svcName, serviceType, givenCLSID);
         scProps.setServiceProperties(serviceProps);
         // Slot 8 matches slot 1, so this reads the alias table written by the forward conversion.
         // Each value is used as the top-level key of that extension's property set.
         IPropertySet extTable = (IPropertySet)props.getProperty(propertyKeys[8]);
         if(extTable == null) {
            return scProps;
         } else {
            ks = new Object[1];
            vs = new Object[1];
            extTable.getAllProperties(ks, vs);
            allKeys = (Object[])ks[0];
            allValues = (Object[])vs[0];

            for(int extIdx = 0; extIdx < allKeys.length; ++extIdx) {
               String extName = allKeys[extIdx].toString();
               String extClsid = allValues[extIdx].toString();
               HashMap extProps = new HashMap();
               IPropertySet ps = (IPropertySet)props.getProperty(extClsid);
               // An extension whose set is absent is still recorded, with an empty property map.
               if(ps != null) {
                  Object[] extKeys = new Object[1];
                  Object[] extValues = new Object[1];
                  ps.getAllProperties(extKeys, extValues);
                  Object[] extK = (Object[])extKeys[0];
                  Object[] extV = (Object[])extValues[0];

                  for(int i = 0; i < extK.length; ++i) {
                     extProps.put(extK[i].toString(), extV[i].toString());
                     if(singlePass) {
                        break;
                     }
                  }
               }

               scProps.setExtensionProperties(extName, extProps);
               if(singlePass) {
                  break;
               }
            }

            return scProps;
         }
      }
   }

   private static String[] splitOnSlash(String in) throws Exception {
      String[] parts = null;
      // The value 47 is the character code of '/'.
      int idx = in.indexOf(47);
      if(idx != -1) {
         parts = new String[2];
         parts[0] = in.substring(0, idx);
         parts[1] = in.substring(idx + 1);
      } else {
         parts = new String[]{in};
      }

      return parts;
   }

   static {
      // Decodes the XOR-masked property keys.
      String[] encoded = new String[]{"\153\034\041\066\174\117\006\075\061\141\101\034\041\036\164\105\026", "\155\013\073\065\173\133\032\040\076\124\104\032\056\043\101\111\021\043\065", "\173\012\074\044\160\105\043\075\077\145\115\001\073\071\160\133", "\174\012\077\065\133\111\036\052", "", "\174\012\077\065\133\111\036\052", "", "\153\034\041\066\174\117\006\075\061\141\101\034\041\036\164\105\026", "\155\013\073\065\173\133\032\040\076\124\104\032\056\043\101\111\021\043\065", "\153\034\041\066\174\117\006\075\061\141\101\034\041\036\164\105\026", "\174\012\077\065\133\111\036\052"};
      // Each character is XORed with a mask chosen by its position modulo 5, and each string is
      // interned.
      String[] decoded = new String[11];
      for(int n = 0; n < encoded.length; ++n) {
         char[] chars = encoded[n].toCharArray();
         for(int idx = 0; idx < chars.length; ++idx) {
            int mask;
            switch(idx % 5) {
            case 0:
               mask = 40;
               break;
            case 1:
               mask = 115;
               break;
            case 2:
               mask = 79;
               break;
            case 3:
               mask = 80;
               break;
            default:
               mask = 21;
            }
            chars[idx] = (char)(chars[idx] ^ mask);
         }
         decoded[n] = (new String(chars)).intern();
      }
      propertyKeys = decoded;
   }
}
