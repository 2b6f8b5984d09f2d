package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String ID = "";
	public static final String USER_DEFINED_PROPERTIES = "userDefinedProperties";
	public static final String ENCRYPT = "encrypt";
	public static final String IS_CUSTOM="isCustom";
	public static final String ADMIN_DEFINED_PROPERTIES = "adminDefinedProperties";
	public static final String DIALECT_CLASS = "dialectClass";
	public static final String DIALECT_FACTORY_CLASS = "dialectFactoryClass";
	
	public static final String UPLOADED_ITEM_ID="uploadedItemID";
	public static final String LIBRARY_FILES="libraryFiles";
	public static final String DIALECT_INFO="dialectInfo";
	public static final String INFO="info";
	public static final String IS_UPLOADED_ITEM_REQUIRED="isUploadedItemRequired";
	
	private static final String[] jsonKeys;
	
	public RelationalDatastoreType(){
		
	}
	
	
	public RelationalDatastoreType(String json) {
		super(json);
	}
	
	public String getName(){
		try{
			return this.getDialectInfo().getString(jsonKeys[1]);
		}
		catch(Exception e){
			
		}
		return null;
	}

	public boolean isValid(){
		try{
			if(this.getId() == null) return false;
			if(this.getName() == null) return false;
			if(this.getUserDefinedProperties() == null) return false;
			if(this.getAdminProperties() == null) return false;
			if(this.getDialectClass() == null) return false;
			if(this.getDialectFactoryClass() == null) return false;
			if(this.getUploadedItemId()==null)return false;
			return true;
		}
		catch(Exception e){
			return false;
			
		}
	}
	
	public void setPath(String path){
		this.put(jsonKeys[20], path);
	}
	
	public String getPath(){
		return this.optString(jsonKeys[16]);
	}
	
	/**
	 * Returns the datastore Id for the registered dialect, or its name if no Id can be read
	 */
	public String getId(){
		try{
			return this.getDialectInfo().getString(jsonKeys[19]);
		}
		catch(Exception e){
			return this.getName();
		}
	}
	

	
	/**
	 * Returns all the user defined properties specified in the dialect
	 */
	public JSONArray getUserDefinedProperties(){
		try{
			return this.getDialectInfo().getJSONArray(jsonKeys[9]);
		}catch(Exception e){
			return null;
		}
	}
	
	public JSONObject getUserDefinedProperty(String property){
		JSONArray props = this.getUserDefinedProperties();
		if(props!= null){
			for(int i = 0; i < props.length(); i++){
				JSONObject obj = (JSONObject) props.get(i);
				if(obj.getString(jsonKeys[17]).equals(property)){
					return obj;
				}
			}
		}
		return null;
	}
	
	/**
	 *  Returns true if the user defined property with the specified name is encrypted
	 * @param property
	 */
	public boolean isPropertyEncrypted(String property){
		JSONObject obj = this.getUserDefinedProperty(property);
		return obj!= null? obj.optBoolean(jsonKeys[3],false):false;
	}
	
	/**
	 * Returns true if the datastore is flagged as custom; defaults to true when not set
	 */
	public boolean isCustom(){
		return this.optBoolean(jsonKeys[2],true);
	}
	/**
	 * Sets whether the datastore is custom
	 * @param value
	 */
	public void setIsCustom(boolean value){
		this.put(jsonKeys[10], value);
	}

	public JSONObject getAdminProperties(){
		return this.getDialectInfo().getJSONObject(jsonKeys[4]);
	}
	
	/**
	 * Return the dialect  class
	 */
	public String getDialectClass(){
		return this.getDialectInfo().getString(jsonKeys[21]);
	}
	
	/**
	 * Return the dialect factory class
	 */
	public String getDialectFactoryClass(){
		return this.getDialectInfo().getString(jsonKeys[12]);
	}
	
	/**
	 * Returns the Id of the uploaded item
	 */
	public String getUploadedItemId(){
		try{
			return this.getInfo().getString(jsonKeys[18]);
		}
		catch(Exception e){
			return null;
		}
	}
	
	public JSONArray getLibraryFileNames(){
		try{
			return this.getInfo().getJSONArray(jsonKeys[11]);
		}
		catch(Exception e){
			return null;
		}
	}
	/**
	 * Sets the DialectInfo of the registered Dialect
	 * @param dialectInfo
	 */
	public void setDialectInfo(JSONObject dialectInfo){
		this.getInfo().put(jsonKeys[6], dialectInfo);
	}
	/**
	 * Returns the info object
	 */
	public JSONObject getInfo(){
		 try{
			return this.getJSONObject(jsonKeys[5]);
		 }catch(Exception e){
			 return null;
		 }
	}
	/**
	 * Returns the dialect info child of the info object
	 */
	public JSONObject getDialectInfo(){
		try{
			return this.getInfo().getJSONObject(jsonKeys[0]);
		}catch(Exception e){
			return null;
		}
	}
	
	public JSONObject getPublicJson(){
		JSONObject json = new JSONObject();
		json.put(jsonKeys[13], this.getName());
		json.put(jsonKeys[15], this.getId());
		json.put(jsonKeys[14], getUserDefinedProperties());
		return json;
	}
	
	
	public boolean isUploadedItemRequired(){
		return this.getInfo().getJSONObject(jsonKeys[8]).optBoolean(jsonKeys[7],true);
	}

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] keys = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			keys[index] = decode(encoded[index]);
		}
		jsonKeys = keys;
	}

	// XORs each character with a key that cycles every five positions
	private static String decode(String encoded) {
		char ac[] = encoded.toCharArray();
		for (int j = 0; j < ac.length; j++) {
			char c2;
			switch (j % 5) {
			case 0:
				c2 = 'o';
				break;

			case 1:
				c2 = '\25';
				break;

			case 2:
				c2 = '&';
				break;

			case 3:
				c2 = '?';
				break;

			default:
				c2 = '[';
				break;
			}
			ac[j] = (char) (ac[j] ^ c2);
		}
		return (new String(ac)).intern();
	}
}
