/*
 * Holds a list of data source path strings and moves it between a Java list and JSON. The string
 * constructor first reads the input as a JSON object, or builds one from the text between the
 * brackets, and rejects it when the expected key is null; it then takes the paths from the raw
 * string's outermost brackets. toJSON wraps the paths in a JSON array under a key, and toArray
 * reads such an array back from a JSON object. While the shared static counter is zero, every loop
 * keeps all elements.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * DataSources holds a list of data source paths and converts it to and from JSON
 */
public class DataSources {

	public static final String REGISTER_FOLDERS = "";

	public static final String FOLDERS = "";

	public static final String DIR = "";

	public static final String FILE_EXTN = "";

	public static String dataSourceXmlFormat;

	public static final String xpathDataSourceSearchStr = "";

	/**
	 * May be null when built from a null list; toJSON treats null and empty alike.
	 */
	private List<String> dataPaths;

	/**
	 * Shared with IndexingOptions; when nonzero, each loop here stops after its first element and
	 * parseBracketedList also keeps blank entries.
	 */
	public static int counter = 0;

	/**
	 * Index 0 is used by parseToJSONObject, indexes 1 and 2 by toJSON, index 3 by toArray and
	 * indexes 4 to 6 by the string constructor.
	 */
	private static final String[] jsonKeys;

	static {
		jsonKeys = new String[] { decode("\144\161\155\011\115\160\155"), decode("\144\161\155\011\115\160\155"), decode("\144\161\155\011\115\160\155"), decode("\144\161\155\011\115\160\155"), decode("\144\161\155\011\115\160\155"), decode("\144\161\155\011\115\160\155"),
				decode("\146\177\165\014\173\155\153\163\016\115\161") };
		dataSourceXmlFormat = decode("");
	}

	// Reverses the XOR mask applied to the string constants
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			// The mask repeats every five positions, so position 7 uses the mask for 7 % 5 = 2,
			// which is 1.
			switch (k % 5) {
			case 0:
				mask = 2;
				break;
			case 1:
				mask = 30;
				break;
			case 2:
				mask = 1;
				break;
			case 3:
				mask = 109;
				break;
			default:
				mask = 40;
				break;
			}
			chars[k] = (char) (chars[k] ^ mask);
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Stores the caller's list as given, without a null check or copy.
	 */
	public DataSources(List<String> dataSources) {
		this.dataPaths = dataSources;
	}

	public DataSources(String jstr) throws Exception {
		Args.checkForNull(new Object[] { jstr });
		JSONObject jobj = parseToJSONObject(jstr);
		try {
			if (jobj.isNull(jsonKeys[4])) {
				throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(jsonKeys[5], jsonKeys[6]).message());
			}
		} catch (Exception e) {
			throw e;
		}
		// Paths are cut from the raw string rather than read from jobj, so both JSON objects and
		// bare bracketed lists go through the same extraction.
		this.dataPaths = parseBracketedList(jstr);
	}

	/**
	 * Uses the first '[' and the last ']', so for {"k":["a","b"]} the elements are "a","b", and
	 * the JSON pass turns them into the tokens "a" and "b", which are stripped to a and b.
	 */
	private static List<String> parseBracketedList(String jchunk) {
		int i = DataSources.counter;

		int startInd = jchunk.indexOf('[');
		int endInd = jchunk.lastIndexOf(']');
		List dataSources = new ArrayList();
		try {
			// "[]" has endInd 1, and text without ']' has endInd -1; both give an empty list.
			if ((startInd < 0) || (endInd <= 1) || (jchunk.length() <= 2)) {
				return dataSources;
			}
		} catch (JSONException e) {
			throw e;
		}
		String elements = jchunk.substring(startInd + 1, endInd);
		String[] tokens = elements.split(",");
		try {
			// a JSON array: its values, quoted as the loop below takes them, so that escapes and commas in a path are read
			JSONArray array = new JSONArray(jchunk.substring(startInd, endInd + 1));
			tokens = new String[array.length()];
			for (int k = 0; k < tokens.length; k++)
				tokens[k] = "\"" + array.get(k) + "\"";
		} catch (JSONException e) {
			// not JSON, such as unquoted paths: they are cut from the text
		}
		for (String ds : tokens) {
			ds = ds.trim();
			try {
				// Blank tokens, such as the one left by a trailing comma in the split fallback,
				// are skipped.
				if ((ds.length() == 0) && (i == 0))
					continue;
			} catch (JSONException e) {
				throw e;
			}
			int ds_stind = ds.indexOf("\"");
			int ds_ndind = ds.lastIndexOf("\"");
			try {
				// Quotes are stripped only when the token starts with one and has another later,
				// so a lone "a keeps its quote.
				if ((ds_stind == 0) && (ds_ndind > 0)) {
					ds = ds.substring(ds_stind + 1, ds_ndind);
				}
				try {
					// A token of two quotes becomes empty here and is skipped.
					if ((ds.length() == 0) && (i == 0))
						continue;
				} catch (JSONException e) {
					throw e;
				}
			} catch (JSONException e) {
				throw e;
			}
			try {
				dataSources.add(ds);
			} catch (JSONException e) {
				throw e;
			}
			if (i != 0)
				break;
		}
		return dataSources;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show in this object.
	 */
	public Collection<String> getDataPaths() {
		return this.dataPaths;
	}

	/**
	 * A null value gives an immutable empty list; otherwise each element is read with getString
	 * into a new LinkedList.
	 */
	public static List<String> toArray(JSONObject jobj) {
		int i = DataSources.counter;
		JSONArray dataSources = (JSONArray) jobj.get(jsonKeys[3]);
		try {
			if (dataSources == null) {
				return Collections.emptyList();
			}
		} catch (JSONException e) {
			throw e;
		}
		int size = dataSources.length();
		List list = new LinkedList();
		for (int k = 0; k < size; k++) {
			list.add(dataSources.getString(k));
			if (i != 0)
				break;
		}
		return list;
	}

	public static JSONObject toJSON(DataSources src) throws AdminException {
		int i = DataSources.counter;
		JSONObject jobj = new JSONObject();
		try {
			try {
				if ((src.dataPaths == null) || (src.dataPaths.size() == 0)) {
					// An empty or null list is written as a one-element array holding an empty
					// string, not as an empty array.
					return jobj.put(jsonKeys[1], new JSONArray().put(""));
				}
			} catch (JSONException e) {
				throw e;
			}
			JSONArray array = new JSONArray();
			for (String path : src.dataPaths) {
				array.put(path);
				if (i != 0)
					break;
			}
			return jobj.put(jsonKeys[2], array);
		} catch (JSONException e) {
			// JSON errors are rethrown as AdminException carrying the same message.
			throw new AdminException(e.getMessage());
		}
	}

	public static DataSources fromJSON(String jstr) throws Exception {
		return new DataSources(jstr);
	}

	private JSONObject parseToJSONObject(String jstr) {
		int c = DataSources.counter;
		try {
			try {
				return new JSONObject(jstr);
			} catch (Exception e) {
				// not a JSON object; fall back to the bracketed list below
			}
			JSONObject obj = new JSONObject();
			// Uses the first ']' here, unlike parseBracketedList, and keeps each piece raw: [a, b]
			// gives "a" and " b" with its leading space.
			String folderStr = jstr.substring(jstr.indexOf('[') + 1, jstr.indexOf(']'));

			String[] earr = folderStr.split(",");
			JSONArray list = new JSONArray();
			for (String dataSource : earr) {
				try {
					// Empty pieces are skipped, so [a,,b] yields only a and b.
					if (dataSource.isEmpty())
						continue;
					if (dataSource.equals(""))
						continue;
				} catch (Exception e) {
					throw e;
				}
				try {
					list.put(dataSource);
				} catch (Exception e) {
					throw e;
				}
				if (c != 0)
					break;
			}
			obj.put(jsonKeys[0], list);
			return obj;
		} catch (Exception e) {
			throw e;
		}
	}
}
