/*
 * Wraps a JSON description of a relational datastore type, reading most values from a dialect-info
 * object nested inside a top-level info object. All lookup keys come from jsonKeys, which the
 * static block fills once through decode before any accessor can run. getInfo, getDialectInfo and
 * several getters catch exceptions and return null. getAdminProperties, getDialectClass,
 * getDialectFactoryClass and isUploadedItemRequired let exceptions escape, and isValid turns those
 * into false. getPublicJson builds a reduced object from the name, the id and the user defined
 * properties.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String ID = "id";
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
	
	/**
	 * Keys are used by position and shared by every instance; each index used below must stay
	 * within the 22 entries built in the static block.
	 */
	private static final String[] jsonKeys;
	
	public RelationalDatastoreType(){
		
	}
	
	
	public RelationalDatastoreType(String json) {
		super(json);
	}
	
	public String getName(){
		try{
			// A missing info or dialect-info object makes getDialectInfo return null, so the
			// resulting exception is swallowed and null is returned.
			return this.getDialectInfo().getString(jsonKeys[1]);
		}
		catch(Exception e){
			
		}
		return null;
	}

	public boolean isValid(){
		try{
			// getId already falls back to getName, so this check fails only when both the id and
			// the name are unreadable.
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
		// Writes a top-level key, not one inside the info object.
		this.put(jsonKeys[20], path);
	}
	
	public String getPath(){
		// optString is used instead of get, so a missing key does not throw.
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
			// Covers both a missing dialect info and a missing id key.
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
				// The cast requires every element to be a JSON object; the first element whose
				// name key matches is returned.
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
		// Yields false both for an unknown property and for one without the flag.
		return obj!= null? obj.optBoolean(jsonKeys[3],false):false;
	}
	
	/**
	 * Returns true if the datastore is flagged as custom; defaults to true when not set
	 */
	public boolean isCustom(){
		// An absent flag counts as custom.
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
		// There is no catch here, so a null dialect info throws NullPointerException to the
		// caller.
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
		// Index 6 holds the same encoded string as index 0, so this writes where getDialectInfo
		// reads; it throws if the info object is absent.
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
		// Each value may be null when the dialect info cannot be read.
		json.put(jsonKeys[13], this.getName());
		json.put(jsonKeys[15], this.getId());
		json.put(jsonKeys[14], getUserDefinedProperties());
		return json;
	}
	
	
	public boolean isUploadedItemRequired(){
		// Index 8 encodes the same key as index 0, so the flag is read from the dialect info; it
		// defaults to true when absent, but a missing object throws.
		return this.getInfo().getJSONObject(jsonKeys[8]).optBoolean(jsonKeys[7],true);
	}

	static {
		// Runs once at class load, so jsonKeys is complete before any instance exists.
		String[] encoded = {
			"\013\174\107\123\076\014\141\157\121\075\000", "\001\164\113\132", "\006\146\145\112\050\033\172\113", "\012\173\105\115\042\037\141", "\016\161\113\126\065\053\160\100\126\065\012\161\166\115\064\037\160\124\113\062\012\146", "\006\173\100\120", "\013\174\107\123\076\014\141\157\121\075\000", "\006\146\163\117\067\000\164\102\132\077\046\141\103\122\011\012\144\123\126\051\012\161", "\013\174\107\123\076\014\141\157\121\075\000", "\032\146\103\115\037\012\163\117\121\076\013\105\124\120\053\012\147\122\126\076\034", "\006\146\145\112\050\033\172\113",
			"\003\174\104\115\072\035\154\140\126\067\012\146", "\013\174\107\123\076\014\141\140\136\070\033\172\124\106\030\003\164\125\114", "\001\164\113\132", "\032\146\103\115\037\012\163\117\121\076\013\105\124\120\053\012\147\122\126\076\034", "\006\161", "\037\164\122\127", "\001\164\113\132", "\032\145\112\120\072\013\160\102\166\057\012\170\157\173", "\006\161", "\037\164\122\127", "\013\174\107\123\076\014\141\145\123\072\034\146"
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
			// The key character depends on the position modulo 5; for example, position 7 gives 7
			// % 5 = 2 and uses '&', and XOR with the same key character reverses itself.
			ac[j] = (char) (ac[j] ^ c2);
		}
		// Interning makes equal decoded keys share one String instance.
		return (new String(ac)).intern();
	}
}
