/*
 * Pairs a validated Location with a non-empty list of byte values and two flags, and renders the
 * adjusted flag, the location and the bytes as one JSON string. Construction fails fast on a
 * missing location or an empty list, so toJsonString can rely on both being present.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.io.Serializable;
import java.util.List;

public class TileMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * valid is exposed through isValid but is not written by toJsonString.
	 */
	protected final boolean valid;
	protected final boolean adjusted;
	protected final Location location;
	protected final List<Byte> data;

	public TileMap(boolean valid, boolean adjusted, Location location, List<Byte> data) {
		if (location == null) throw new IllegalArgumentException(strings[3]);
		if (data == null || data.isEmpty())
			throw new IllegalArgumentException(strings[4]);

		this.valid = valid;
		this.adjusted = adjusted;
		this.location = location;
		// The caller's list is kept by reference, so later changes to it show up in getData and in
		// the JSON output.
		this.data = data;
	}

	/* Methods */
	public boolean isValid() {
		return this.valid;
	}

	public boolean isAdjusted() {
		return this.adjusted;
	}

	public Location getLocation() {
		return this.location;
	}

	public List<Byte> getData() {
		return this.data;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		json.put(strings[0], this.adjusted);
		// Nests the location's own JSON object, then converts the byte list into a JSON array
		// through JSONUtil.
		json.put(strings[2], this.location.toJson());
		json.put(strings[1], JSONUtil.toJsonArray(this.data));
		return json.toString();
	}

	private static final String strings[];

	// Decodes the XOR-encoded string table
	static {
		// Decoded with masks 11, 112, 111, 120 and 18, chosen by position mod 5. Static
		// initialization finishes before any constructor runs, so the constructor's error messages
		// are already available.
		String encoded[] = { "", "", "", "", "" };
		String data[] = new String[5];
		for(int index = 0; index < data.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for(int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch(pos % 5) {
				case 0:
					mask = 11;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 111;
					break;
				case 3:
					mask = 120;
					break;
				default:
					mask = 18;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			data[index] = (new String(chars)).intern();
		}
		strings = data;
	}
}
