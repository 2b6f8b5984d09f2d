/*
 * Holds one service extension's settings: its type name, parent service type, enabled flag,
 * capabilities, upload limits, named extension properties and info strings. It can be built from
 * registered type information, which fills property defaults and capabilities, or from a JSON
 * object, which reads stored values and copies its property object. toJSON writes the same fields
 * back, lower-casing the first letter of each property name and optionally passing paths through
 * ServerDirectory. The two getComputed methods fall back to the type manager's defaults when the
 * stored upload values are zero or empty. JSON attribute names come from the keys table built when
 * the class loads.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension
{
    protected String type;
    protected String serviceType;
    protected boolean bEnabled;
    protected String capabilities;
    /**
     * Zero means no value was stored; getComputedMaxUploadFileSize then falls back to the
     * registered type's limit.
     */
    private long maxUploadFileSize;
    /**
     * An empty string or null means no value was stored; getComputedAllowedUploadFileTypes then
     * falls back to the registered type.
     */
    private String allowedUploadFileTypes;
    
    /**
     * Property name to value; applyTypeInfo fills it with defaults, and the JSON constructor fills
     * it from the stored property object.
     */
    private Map<String, String> extensionProperties;
    private Map<String, String> infoStrings;

    public static final String EXTENSION = "";
    public static final String TYPE_NAME = "";
    public static final String PROPERTIES = "";
    public static final String INFO = "";
    public static final String ENABLED = "";
    public static final String CAPABILITIES = "";
    
    // string constants, XOR-encoded
    private static final String[] keys;
    static {
    	// The table is indexed by position throughout the class, so reordering entries changes
    	// which attribute each read and write uses.
    	String[] encoded = {
    		"", "\042\005\040\102\022\050\010\071\127\031\044\027", "", "\054\005\050\166\000\055\013\061\107\066\050\010\065\160\031\073\001", "\061\026\077\123\025\063\020\071\106\003", "\040\010\074\114\007\044\000\005\123\034\056\005\064\145\031\055\001\004\132\000\044\027", "\044\012\061\101\034\044\000", "\065\035\040\106\076\040\011\065", "\054\005\050\166\000\055\013\061\107\066\050\010\065\160\031\073\001", "\065\035\040\106\076\040\011\065",
    		"\040\010\074\114\007\044\000\005\123\034\056\005\064\145\031\055\001\004\132\000\044\027", "", "\054\005\050\166\000\055\013\061\107\066\050\010\065\160\031\073\001", "\061\026\077\123\025\063\020\071\106\003", "\061\026\077\123\025\063\020\071\106\003", "\044\012\061\101\034\044\000", "\065\035\040\106\076\040\011\065", "\042\005\040\102\022\050\010\071\127\031\044\027", "\040\010\074\114\007\044\000\005\123\034\056\005\064\145\031\055\001\004\132\000\044\027", ""
    	};
    	keys = new String[encoded.length];
    	for (int n = 0; n < encoded.length; n++) {
    		// Each character is XORed with one of five keys chosen by its index modulo 5, so the
    		// same position in any entry always uses the same key.
    		char[] chars = encoded[n].toCharArray();
    		for (int i = 0; i < chars.length; i++) {
    			int key;
    			switch (i % 5) {
    				case 0:
    					key = 65;
    					break;
    				case 1:
    					key = 100;
    					break;
    				case 2:
    					key = 80;
    					break;
    				case 3:
    					key = 35;
    					break;
    				default:
    					key = 112;
    					break;
    			}
    			chars[i] = (char) (chars[i] ^ key);
    		}
    		keys[n] = new String(chars).intern();
    	}
     }
    
    /**
     * Looks up the service type, then the extension type registered under it; either lookup
     * failing, or any other error, is rethrown as a creation failure with the original exception
     * as its cause.
     */
    public Extension(String serviceTypeName, String extensionTypeName) throws Exception
    {
        type = null;
        this.serviceType = null;
        bEnabled = false;
        capabilities = null;
        maxUploadFileSize = 0;
        allowedUploadFileTypes = "";
        extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();
        
        try
        {
            // This value is provisional: applyTypeInfo replaces it with the parent service type
            // recorded in the extension type information.
            this.serviceType = serviceTypeName;

            TypeManager manager = TypeManager.getTypeManager();
            ServiceTypeInfo serviceTypeInfo = manager.getServiceTypeInfo(serviceTypeName);
            if (serviceTypeInfo == null)
            {
                throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceTypeName).message());
            }

            // The service type info's own name is used for this lookup, not the name passed in.
            ExtensionTypeInfo extTypeInfo = manager.getExtensionTypeInfo(serviceTypeInfo.getName(), extensionTypeName);
            if (extTypeInfo == null)
            { 
                throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(extensionTypeName, serviceTypeName).message());
            }
            applyTypeInfo(extTypeInfo);            
        }
        catch(Exception e)
        {
            throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e);
        }
    }
    
    /**
     * Starts from the same defaults as the other constructors and takes everything else from the
     * given type information; enabled stays false.
     */
    public Extension(ExtensionTypeInfo extTypeInfo)
    {
        type = null;
        serviceType = null;
        bEnabled = false;
        capabilities = null;
        maxUploadFileSize = 0;
        allowedUploadFileTypes = "";
        extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();
        applyTypeInfo(extTypeInfo);
    }
    
    /**
     * Properties with no default are stored as empty strings, so every registered property name is
     * present in the map, even one with no value.
     */
    private void applyTypeInfo(ExtensionTypeInfo extTypeInfo)
    {
        Map<String, PropertyInfo> props = extTypeInfo.getAllObjectProperties();
        
        if(props.isEmpty()==false) {
            Iterator<PropertyInfo> it = props.values().iterator();
            while(it.hasNext()) {
                PropertyInfo prop = it.next();
                extensionProperties.put(prop.name, prop.defaultValue != null ? prop.defaultValue : "");                
            }
        }
        
        type = extTypeInfo.getName();
        serviceType = extTypeInfo.getParentServiceType();
        // Capabilities come from an info property of the type, not from an object property.
        capabilities = extTypeInfo.getInfoProperty(Extension.keys[11]);
    }
    
    /**
     * Both arguments are null-checked after the fields get their defaults; the required type
     * attribute is checked before anything else is read.
     */
    public Extension(String serviceType, JSONObject json) throws AdminException
    {
        type = null;
        this.serviceType = null;
        bEnabled = false;
        capabilities = null;
        maxUploadFileSize = 0;
        allowedUploadFileTypes = "";
        extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();
        
        Args.checkForNull(new Object []{json});
        Args.checkForNull(new Object []{serviceType});
        
        if (json.isNull(Extension.keys[7])) {
            throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR
                    .params(Extension.keys[2], Extension.keys[0]).message());
        }
        
        try {        
            // getString throws a JSONException if the attribute is absent, whereas the enabled
            // flag and capabilities use opt reads that fall back to defaults.
            type = json.getString(Extension.keys[9]);
            this.serviceType = serviceType;
            bEnabled = json.optBoolean(Extension.keys[6]);
            capabilities = json.optString(Extension.keys[1]);            
            // The size is read only when its attribute is present, otherwise the field stays 0 and
            // the computed getter uses the type default.
            if (json.has(Extension.keys[8]))
                maxUploadFileSize = json.getLong(Extension.keys[3]);
        }
        catch(JSONException e) {
            throw e;
        }
        
        try {
            // When absent, allowedUploadFileTypes keeps its empty-string default, which
            // getComputedAllowedUploadFileTypes treats as unset.
            if (json.has(Extension.keys[10]))
                allowedUploadFileTypes = json.getString(Extension.keys[5]);
        }
        catch(JSONException e) {
            throw e;
        }
        
        // A missing or non-object properties attribute leaves the map empty; each value is read
        // with getString, so property keys are taken exactly as they appear in the JSON.
        JSONObject props = json.optJSONObject(Extension.keys[4]);     
        if ( props != null ) {
            Iterator it = props.keys();
            while ( it.hasNext() ) {            
                String key = (String)it.next();
                String value = props.getString(key);
                extensionProperties.put(key, value);
            }
        }
    }
    
    public long getMaxUploadFileSize() {
        return maxUploadFileSize;
    }
    
    /**
     * For example, a stored 0 returns the limit registered for this extension type under the given
     * service's type manager, while a stored 1048576 is returned as is.
     */
    public long getComputedMaxUploadFileSize(String service) {
        if ( maxUploadFileSize == 0 ) {
            TypeManager typeManager =  TypeManager.getTypeManager(service);
            TypeInfo typeInfo = typeManager.getExtensionTypeInfo(serviceType, type);
            return typeInfo.getMaxUploadFileSize();  
        }
        return maxUploadFileSize;
    }
    
    public void setAllowedUploadFileTypes(String allowed) {
        allowedUploadFileTypes = allowed;
    }
    
    /**
     * Both null and "" count as unset and trigger the type manager lookup; any other string is
     * returned unchanged.
     */
    public String getComputedAllowedUploadFileTypes(String service) {
        if ( allowedUploadFileTypes == null || allowedUploadFileTypes.equals("")) {
            TypeManager typeManager =  TypeManager.getTypeManager(service);
            TypeInfo typeInfo = typeManager.getExtensionTypeInfo(serviceType, type);
            return typeInfo.getAllowedUploadFileTypes(); 
        }
        return allowedUploadFileTypes;
    }
    
    public String getAllowedUploadFileTypes() {
        return allowedUploadFileTypes;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public boolean isEnabled()
    {
        return bEnabled;
    }

    public void setEnabled(boolean bEnabled)
    {
        this.bEnabled = bEnabled;
    }

    public String getCapabilities()
    {
        return capabilities;
    }
    
    public void setCapabilities(String capabilities)
    {
        this.capabilities = capabilities;
    }                
    
    /**
     * Returns a copy, so callers cannot change the stored info strings through it; the same holds
     * for the property map and the name set below.
     */
    public Map<String, String> getInfoStrings() {
        Map<String, String> strings = new HashMap<String, String>();
        strings.putAll(infoStrings);
        return strings;
    }
    
    public String getInfoString(String name) {
        return infoStrings.get(name);
    }
    
    public void setInfoString(String name, String value) throws Exception {
        infoStrings.put(name, value);
    }
    
    public Map<String, String> getExtensionProperties() {
        Map<String, String> props = new HashMap<String, String>();
        props.putAll(this.extensionProperties);
        return props;
    }
    
    public String getExtensionProperty(String name) {
        return this.extensionProperties.get(name);
    }
    
    public void setExtensionProperty(String name, String value) throws Exception{
        extensionProperties.put( name, value );
    }
    
    public Set<String> getExtensionPropertyNames() {
        return new HashSet<String>(this.extensionProperties.keySet());
    }
    
    /**
     * Builds a fresh JSON object on each call; the enabled flag is written as the string "true" or
     * "false", not as a JSON boolean.
     */
    public JSONObject toJSON(boolean externalizePaths) throws Exception
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put( Extension.keys[16], type );
            obj.put( Extension.keys[17], capabilities);
            obj.put( Extension.keys[15], String.valueOf(bEnabled) );            
            obj.put( Extension.keys[12], getMaxUploadFileSize() );
            obj.put( Extension.keys[18], getAllowedUploadFileTypes() ); 
            
            // The info object is written only when at least one info string has been set.
            if ( infoStrings != null && !infoStrings.isEmpty() )
            {
                JSONObject info = new JSONObject( infoStrings );
                obj.put( Extension.keys[19], info );
            }
            
            JSONObject props = new JSONObject();
            Map<String, String> propsMap = this.extensionProperties;
            Iterator it = propsMap.keySet().iterator();
            while ( it.hasNext() ) {
                String propName = (String)it.next();
                // Only the first character is lower-cased, so a property named "Foo" is written as
                // "foo"; an empty property name would throw StringIndexOutOfBoundsException here.
                String pkey = String.valueOf(propName.charAt(0)).toLowerCase() + propName.substring(1);            
                props.put(pkey, propsMap.get(propName));
            }
            
            // With externalizePaths set, the property object goes through
            // ServerDirectory.externalizeServerDirPaths before it is stored; otherwise it is
            // stored as built.
            if ( externalizePaths ) {
                obj.put( Extension.keys[13], ServerDirectory.externalizeServerDirPaths(props) );
            }
            else {
                obj.put( Extension.keys[14], props );
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        
        return obj;
    }
    
    public static Extension fromJSONString(String serviceType, String json) throws Exception
    {
        // Parses the text with JSONObject, then applies the same checks as the JSON constructor.
        return new Extension(serviceType, new JSONObject(json));
    }
}
