/*
 * Holds a service type's description (name, display name, description, CLSIDs, upload limits, two
 * flags and four keyed property maps) and converts it between an XML element and JSON or XML
 * output. Subclasses pass the root tag name. The element-taking constructor reads direct child
 * elements into the fields, and toJSON and toXMLElement write them back out. Every tag and key
 * string comes from the tagNames table, which decode builds once when the class loads. The static
 * interrupted flag is shared by all instances: it changes how the parsing and serialization loops
 * stop, and toXMLElement may flip it when AGSException.debugFlag is set.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class TypeInfo {
	public static final String TAG_NAME = "";
	public static final String TAG_DESCRIPTION = "";
	public static final String TAG_DISPLAYNAME = "";
	public static final String TAG_CLSID = "";
	public static final String TAG_PROGID = "";
	public static final String TAG_CFG_FACTORY_CLSID = "";
	public static final String TAG_OBJ_FACTORY_CLSID = "";
	public static final String TAG_PRIVATE = "";
	public static final String TAG_INFO = "";
	public static final String TAG_PROPERTIES = "";
	public static final String TAG_OBJ_PROPERTIES = "ObjectProperties";
	public static final String TAG_RESOURCES = "";
	public static final String TAG_ALL_WEB_CAPABILITES = "";
	public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";
	public static final String TAG_MAX_UPLOAD_FILE_SIZE = "";
	public static final String TAG_PARENT_SERVICE_TYPE = "ParentServiceType";
	public static final String TAG_DEPRECATED = "";
	public static final String ATTR_FILE = "";
	
	private String rootTagName = null; //XML root element tag name
	
	private String name = null;	       //service type name
	private String description = null; //service type description
	private String displayName = null; //service display name
	
	private String typeCLSID = null;       //service type CLSID
	private String configFactoryCLSID = null;
	private String objectFactoryCLSID = null;
	
	private boolean privateFlag = false;
	/**
	 * Stays -1 when neither the XML nor a setter supplies a size; toXMLElement then writes the
	 * text "-1".
	 */
	private long maxUploadFileSize = -1L;
	private String allowedUploadFileTypes = null;
	private boolean deprecatedFlag = false;
	
	/**
	 * The maps start empty so getters and the getAll copies never meet null when the XML lacks a
	 * section; parsing swaps in the map XMLUtil returns rather than merging into this one.
	 */
	private Map<String, String> infoProperties = new HashMap<String, String>();
	private Map<String, String> resourceProperties = new HashMap<String, String>();
	private Map<String, String> typeProperties = new HashMap<String, String>();
	/**
	 * Filled only through setObjectProperty; neither the constructor nor the two output methods
	 * read or write it.
	 */
	private Map<String, PropertyInfo> objectProperties = new HashMap<String, PropertyInfo>();
	
	//control flag checked by the parsing and serialization loops
	public static boolean interrupted = false;
	
	//tag and key names, stored XOR-encoded
	private static final String[] tagNames = decode(new String[] {
		"\134\044\171\122\131", "\133\001\131\153\161\176\021\144\172\160\172", "\117\032\105\174\124\133", "\134\007\104\175\164\170\056\113\170\151\160\032\123\130\121\114\041\156", "\115\015\131\164\150\155\013\117\150", "\113\000\117\073\151\146\030\117\073\171\172\033\111\151\164\157\034\103\164\163\077\000\113\150\075\161\007\012\125\174\162\015\004", "\133\015\131\170\157\166\030\136\162\162\161", "\117\032\105\153\170\155\034\103\176\156", "\117\032\103\155\174\153\015", "\133\015\132\151\170\174\011\136\176\171",
		"\136\004\106\164\152\172\014\177\153\161\160\011\116\135\164\163\015\176\142\155\172\033", "\122\011\122\116\155\163\007\113\177\133\166\004\117\110\164\145\015", "\126\006\114\164", "\121\011\107\176", "\120\012\100\176\176\153\056\113\170\151\160\032\123\130\121\114\041\156", "\134\044\171\122\131", "\122\011\122\116\155\163\007\113\177\133\166\004\117\110\164\145\015", "\134\016\115\135\174\174\034\105\151\144\117\072\145\134\124\133", "\121\011\107\176", "\120\012\100\176\176\153\056\113\170\151\160\032\123\130\121\114\041\156",
		"\133\015\131\170\157\166\030\136\162\162\161", "\133\001\131\153\161\176\021\144\172\160\172", "\126\006\114\164", "\136\004\106\164\152\172\014\177\153\161\160\011\116\135\164\163\015\176\142\155\172\033", "\117\032\105\153\170\155\034\103\176\156", "\115\015\131\164\150\155\013\117\150", "\117\032\105\153\170\155\034\103\176\156", "\134\007\104\175\164\170\056\113\170\151\160\032\123\130\121\114\041\156", "\115\015\131\164\150\155\013\117\150", "\122\011\122\116\155\163\007\113\177\133\166\004\117\110\164\145\015",
		"\121\011\107\176", "\134\044\171\122\131", "\126\006\114\164", "\133\001\131\153\161\176\021\144\172\160\172", "\133\015\131\170\157\166\030\136\162\162\161", "\136\004\106\164\152\172\014\177\153\161\160\011\116\135\164\163\015\176\142\155\172\033", "\120\012\100\176\176\153\056\113\170\151\160\032\123\130\121\114\041\156"
	});
	
	/**
	 * Each character is XORed with a key that cycles with its position mod 5 through 31, 104, 42,
	 * 27 and 29; for example position 7 gives 7 % 5 = 2, so key 42. XOR undoes itself, so the same
	 * routine also encodes.
	 */
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 31;
						break;
					case 1:
						key = 104;
						break;
					case 2:
						key = 42;
						break;
					case 3:
						key = 27;
						break;
					default:
						key = 29;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes repeated entries in the table share one String instance.
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}
	
	/**
	 * toXMLElement later passes rootTagName to createElement as the root element's name, so it is
	 * checked here through Args.checkForNull.
	 */
	protected TypeInfo(String tagRoot) {
		Args.checkForNull(tagRoot);
		this.rootTagName = tagRoot;
	}
	
	/**
	 * Only direct children are examined, in document order, and tag names match
	 * case-insensitively. When a tag appears twice the later value remains. A field whose tag is
	 * absent keeps its default. Construction fails when no child supplied the name.
	 */
	protected TypeInfo(String tagRoot, Element xmlElement) throws Exception {
		this(tagRoot); //irrespective of how TypeInfo is constructed, *.rootTagName will be set
		
		Args.checkForNull(xmlElement);
		
		Element currElement;
		
		NodeList childNodes = xmlElement.getChildNodes();
		Node tempNode;
		
		//with the flag set, the first node is checked against every tag and the loop ends after it
		for (int i = 0; i < childNodes.getLength(); i++) {
			tempNode = childNodes.item(i);
			
			// In the normal case text, comment and other non-element children are skipped.
			if ((tempNode.getNodeType() == Node.ELEMENT_NODE) || TypeInfo.interrupted) {
				currElement = (Element)tempNode;
				
				// While the flag is clear, each branch ends in continue, so one child fills at
				// most one field.
				if (currElement.getTagName().equalsIgnoreCase(tagNames[13])) {
					name = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[1])) {
					displayName = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[0])) {
					typeCLSID = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[6])) {
					description = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				// Both tagNames[0] and tagNames[2] store into typeCLSID, so whichever of those
				// children comes later decides its value.
				if (currElement.getTagName().equalsIgnoreCase(tagNames[2])) {
					typeCLSID = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[3])) {
					configFactoryCLSID = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[14])) {
					objectFactoryCLSID = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[10])) {
					allowedUploadFileTypes = currElement.getTextContent();
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[11])) {
					// Long.parseLong throws NumberFormatException on empty, padded or non-numeric
					// text, which aborts construction.
					maxUploadFileSize = Long.parseLong(currElement.getTextContent());
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[12])) {
					// The returned map replaces the field outright, dropping the empty default.
					infoProperties = XMLUtil.extractProperties(currElement.getChildNodes());
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[7])) {
					typeProperties = XMLUtil.extractProperties(currElement.getChildNodes());
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[4])) {
					resourceProperties = XMLUtil.extractProperties(currElement.getChildNodes());
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[8])) {
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text gives false without an error.
					privateFlag = Boolean.parseBoolean(currElement.getTextContent());
					if (!TypeInfo.interrupted) continue;
				}
				if (currElement.getTagName().equalsIgnoreCase(tagNames[9])) {
					deprecatedFlag = Boolean.parseBoolean(currElement.getTextContent());
				}
			}
			if (TypeInfo.interrupted) break;
		}

		// The name child is the only required one; the exception message is taken from
		// tagNames[5].
		if (name == null) throw new Exception(tagNames[5]);
    }
    
    public String getResourceProperty(String key) {
        return resourceProperties.get(key);
    }
    
    public void setResourceProperty(String key, String value) {
        resourceProperties.put(key, value);
    }
    
    public Map<String, String> getAllResourceProperties() {
        // A shallow copy is returned, so callers can change it without touching this object;
        // setResourceProperty is the way to modify the stored map.
        return new HashMap<String, String>(resourceProperties);
    }
    
    public String getInfoProperty(String key) {
        return infoProperties.get(key);
    }
    
    public void setInfoProperty(String key, String value) {
        infoProperties.put(key, value);
    }
    
    public Map<String, String> getAllInfoProperties() {
        return new HashMap<String, String>(infoProperties);
    }
    
    public void setTypeProperty(String key, String value) {
        typeProperties.put(key, value);
    }
    
    public String getTypeProperty(String key) {
        return typeProperties.get(key);
    }
    
    public Map<String, String> getAllTypeProperties() {
        return new HashMap<String, String>(typeProperties);
    }
    
    public void setObjectProperty(String key, PropertyInfo value) {
        objectProperties.put(key, value);
    }
    
    public PropertyInfo getObjectProperty(String key) {
    	return objectProperties.get(key);
    }
    
    public Map<String, PropertyInfo> getAllObjectProperties() {
    	// Copying the map does not copy the PropertyInfo values, so callers share those objects
    	// with this instance.
    	return new HashMap<String, PropertyInfo>(objectProperties);
    }
    
    public String getRootTagName() {
    	return this.rootTagName;
    }
    
    public long getMaxUploadFileSize() {
    	return maxUploadFileSize;
    }
    
    public void setMaxUploadFileSize(long maxUploadFileSize) {
    	this.maxUploadFileSize = maxUploadFileSize;
    }
    
    public String getAllowedUploadFileTypes() {
    	return allowedUploadFileTypes;
    }
    
    public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
    	this.allowedUploadFileTypes = allowedUploadFileTypes;
    }
    
    public String getName() {
    	return name;
    }

    public void setName(String name) {
    	this.name = name;
    }

    public String getDescription() {
    	return description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }

    public String getDisplayName() {
    	return displayName;
    }

    public void setDisplayName(String displayName) {
    	this.displayName = displayName;
    }

    /**
     * A non-empty object factory CLSID takes precedence: with objectFactoryCLSID "X" the result is
     * "X*", otherwise the stored typeCLSID (possibly null) is returned. Both output methods call
     * this getter, so they write the suffixed value.
     */
    public String getTypeCLSID() {
    	if ((objectFactoryCLSID != null) && (!objectFactoryCLSID.isEmpty()))
			return (objectFactoryCLSID + '*');
		else
			return typeCLSID;
    }
    
    public void setTypeCLSID(String typeCLSID) {
    	this.typeCLSID = typeCLSID;
    }
    
	public String getConfigFactoryCLSID() {
		return configFactoryCLSID;
	}
	
	public void setConfigFactoryCLSID(String cfCLSID) {
		this.configFactoryCLSID = cfCLSID;
	}
	
	public String getObjectFactoryCLSID() {
		return objectFactoryCLSID;
	}
	
	public void setObjectFactoryCLSID(String ofCLSID) {
		this.objectFactoryCLSID = ofCLSID;
	}

    public boolean isPrivate() {
    	return privateFlag;
    }

    public void setPrivate(boolean isPrivate) {
    	this.privateFlag = isPrivate;
    }
    
    public boolean isDeprecated() {
    	return deprecatedFlag;
    }
    
    public void setDeprecated(boolean isDeprecated) {
    	this.deprecatedFlag = isDeprecated;
    }
    
    /**
     * Keys come from tagNames[15] to tagNames[25]. Each property map is wrapped from a copy, so
     * the JSON is not tied to the internal maps, and objectProperties is not included.
     */
    public JSONObject toJSON() {
    	
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(tagNames[18], getName());
		jsonObject.put(tagNames[21], getDisplayName());
		jsonObject.put(tagNames[15], getTypeCLSID());
		jsonObject.put(tagNames[20], getDescription());
		
		String cfCLSID = getConfigFactoryCLSID();
		// Factory CLSIDs are added only when non-null, unlike name, display name and description,
		// which are put unconditionally.
		if (cfCLSID != null)
			jsonObject.put(tagNames[17], cfCLSID);
			
		jsonObject.putOpt(tagNames[16], getMaxUploadFileSize());
		jsonObject.putOpt(tagNames[23], getAllowedUploadFileTypes());
		
		String ofCLSID = getObjectFactoryCLSID();
		if (ofCLSID != null)
			jsonObject.put(tagNames[19], ofCLSID);
			
		Map<String, String> map;
		
		map = getAllTypeProperties();
		jsonObject.put(tagNames[24], new JSONObject(map));
		map = getAllInfoProperties();
		jsonObject.put(tagNames[22], new JSONObject(map));
		map = getAllResourceProperties();
		jsonObject.put(tagNames[25], new JSONObject(map));
		
		return jsonObject;
    }
    
    /**
     * Builds a root element named rootTagName, adds the fixed children, then adds three container
     * elements whose children are named by map keys and hold the map values.
     */
    public Element toXMLElement(Document xmlDoc) throws Exception {
    	// The static flag is read once, so all three loops see one value even if it changes during
    	// the call. When it is true, each container receives at most one entry.
    	boolean interrupted = TypeInfo.interrupted;
    	Element xmlRootElement = xmlDoc.createElement(rootTagName);
    	
    	XMLUtil.createChildElement(xmlRootElement, tagNames[30], getName());
    	XMLUtil.createChildElement(xmlRootElement, tagNames[33], getDisplayName());
    	XMLUtil.createChildElement(xmlRootElement, tagNames[31], getTypeCLSID());
    	XMLUtil.createChildElement(xmlRootElement, tagNames[34], getDescription());
    	// Written even at its default, giving "-1".
    	XMLUtil.createChildElement(xmlRootElement, tagNames[29], String.valueOf(getMaxUploadFileSize()));
    	
		XMLUtil.createChildElement(xmlRootElement, tagNames[35], getAllowedUploadFileTypes());

		String cfCLSID = getConfigFactoryCLSID();
		if (cfCLSID != null)
			XMLUtil.createChildElement(xmlRootElement, tagNames[27], cfCLSID);

		String ofCLSID = getObjectFactoryCLSID();
		if (ofCLSID != null)
			XMLUtil.createChildElement(xmlRootElement, tagNames[36], ofCLSID);
		
		Element theElement;
		
		theElement = XMLUtil.createChildElement(xmlRootElement, tagNames[26], null);
		for (Map.Entry<String, String> entry : getAllTypeProperties().entrySet()) {
			XMLUtil.createChildElement(theElement, entry.getKey(), entry.getValue());
			if (interrupted) break;
		}
		
		theElement = XMLUtil.createChildElement(xmlRootElement, tagNames[32], null);
		for (Map.Entry<String, String> entry : getAllInfoProperties().entrySet()) {
			XMLUtil.createChildElement(theElement, entry.getKey(), entry.getValue());
			if (interrupted) break;
		}
		
		theElement = XMLUtil.createChildElement(xmlRootElement, tagNames[28], null);
		for (Map.Entry<String, String> entry : getAllResourceProperties().entrySet()) {
			XMLUtil.createChildElement(theElement, entry.getKey(), entry.getValue());
			if (interrupted) break;
		}
		
		// With AGSException.debugFlag set, the shared flag becomes the opposite of the value read
		// on entry, so successive calls alternate it and the next parse or serialization in any
		// instance follows the new value.
		if (!AGSException.debugFlag)
			return xmlRootElement;
		else {
			TypeInfo.interrupted = !interrupted;
			return xmlRootElement;
		}
    }
}
