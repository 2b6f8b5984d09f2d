package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class that helps to perform JSON operations.
 * 
 */

public final class JSONUtil {

	private static final String pathSeparator = decode("\025\066");

/**
 * Restores a string constant stored in encoded form.
 * @param encoded
 * @return
 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 66;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

/**
 * Constructor for the class
 */
	private JSONUtil() {
	}

/**
 * Converts the json object as map
 * @param json
 * @return
 */
	public static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json == null) {
			return map;
		} else {
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String each = it.next();
				map.put(each, json.getString(each));
			}
			return map;
		}
	}

/**
 * Converts a String collection to JsonArray 
 * @param strings
 * @return
 */
	public static JSONArray toStringJsonArray(Collection<? extends String> strings) {
		if (strings == null) {
			return new JSONArray();
		} else {
			JSONArray jsonArr = new JSONArray();
			for (String each : strings) {
				jsonArr.put(each);
			}
			return jsonArr;
		}
	}

/**
 * Converts Json array to collection of string
 * @param array
 * @return
 */
	public static Collection<String> fromStringJsonArray(JSONArray array) {
		if (array == null) {
			return Collections.emptyList();
		}
		int len = array.length();
		Collection<String> strings = new LinkedList<String>();
		for (int i = 0; i < len; i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}
	
/**
 * Converts a String JsonArray to List
 * @param array
 * @return
 */

	public static List<String> getListFromJsonArray(JSONArray array) {
		if (array == null) {
			return Collections.emptyList();
		}
		int len = array.length();
		List<String> strings = new LinkedList<String>();
		for (int i = 0; i < len; i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}

/**
 * Formats the array given with provided delimiter.
 * @param ja
 * @param delimeter
 * @return
 */
	public static String formatArray(JSONArray ja, String delimeter) {
		String formatted = "";
		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				formatted += ja.get(i) + delimeter;
			}
			if (formatted.length() > 0 && formatted.endsWith(delimeter)) {
				formatted = formatted.substring(0, formatted.length() - delimeter.length());
			}
		}
		return formatted;
	}
/**
 * Converts String[] as JSONArray
 * @param strArray
 * @return
 */
	public static JSONArray convertStringArrayToJsonArray(String[] strArray) {
		if (strArray == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		for (String str : strArray) {
			if (str != null && str.trim().length() > 0) {
				jsonArray.put(str.trim());
			}
		}
		return jsonArray;
	}

/**
 * Collection to JsonArray conversion
 * @param items
 * @return
 */
	public static JSONArray toJsonArray(Collection<?> items) {
		JSONArray jsonArr = new JSONArray();
		if (items == null) {
			return jsonArr;
		}
		for (Object each : items) {
			jsonArr.put(each);
		}
		return jsonArr;
	}

/**
 * Reads boolean value false if no property found for the given Json propery key.
 * @param jsonObject
 * @param propertyName
 * @return
 */
	public static boolean getBooleanProperty(JSONObject jsonObject, String propertyName) {
		if (jsonObject.has(propertyName)) {
			return jsonObject.getBoolean(propertyName);
		}
		return false;
	}
/**
 * Reads int property for the given property name.
 * @param jsonObject
 * @param propertyName
 * @return
 */
	public static int getIntProperty(JSONObject jsonObject, String propertyName) {
		if (jsonObject.has(propertyName)) {
			return jsonObject.getInt(propertyName);
		}
		return -1;
	}
/**
 * Reads string property for the given property name.
 * @param jsonObject
 * @param propertyName
 * @return
 */
	public static String getStringProperty(JSONObject jsonObject, String propertyName) {
		if (jsonObject.has(propertyName)) {
			return jsonObject.getString(propertyName);
		}
		return "";
	}

/**
 * Does JSON merge for the given JSON objects and returns newly created JSON object. Both the JSON objects given does not
 * get modified in this process.
 * @param j1
 * @param j2
 * @return
 */
	public static JSONObject mergeJsonOrdered(JSONObject j1, JSONObject j2) {
		if ((j1 == null || j1.length() == 0) && (j2 == null || j2.length() == 0)) {
			return null;
		}
		Map<String, Object> map = toOrderedMap(j1);
		map.putAll(toOrderedMap(j2));
		return new JSONObject(map);
	}

/**
 * Converts the json object to map in which elements are kept in the same order as in JSON object using jsonobject keys.
 * @param json
 * @return
 */
	public static Map<String, Object> toOrderedMap(JSONObject json) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (json == null) {
			return map;
		} else {
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String each = it.next();
				map.put(each, json.get(each));
			}
			return map;
		}
	}

/**
 * Based on the separated jsonPath provided, returns appropriate value as object from the source json object.
 * @param sourceJson
 * @param jsonPath
 * @return
 */
	public static Object getUsingJsonPath(JSONObject sourceJson, String jsonPath) {
		if (sourceJson == null || jsonPath == null) {
			return null;
		}
		String[] paths = jsonPath.split(pathSeparator);
		Object current = sourceJson; //start with the root json
		for (String path : paths) {
			if (!(current instanceof JSONObject)) {
				//non-json in the path - just return null
				return null;
			}
			if (!((JSONObject) current).has(path)) {
				return null;
			}
			current = ((JSONObject) current).get(path);
		}
		return current;
	}
}
