/*
 * Holds an immutable, serializable rectangle made of a left and top offset plus a short width and
 * height, checks them once in the constructor, and can render them as a JSON object with four
 * numeric fields. Error messages and JSON keys come from a static string table that is built when
 * the class loads, so it is ready before any constructor or toJson call runs.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;

public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final long left;
	protected final long top;
	protected final short width;
	protected final short height;

	/**
	 * Each bad argument throws IllegalArgumentException before any field is set, so every instance
	 * keeps left >= 0, top >= 0, width >= 1 and height >= 0.
	 */
	public Location(long left, long top, short width, short height) {
		if(left < 0L) {
			throw new IllegalArgumentException(messages[0]);
		}
		if(top < 0L) {
			throw new IllegalArgumentException(messages[2]);
		}
		if(width < 1) {
			throw new IllegalArgumentException(messages[1]);
		}
		if(height < 0) {
			throw new IllegalArgumentException(messages[3]);
		}
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public long getLeft() {
		return this.left;
	}

	public short getWidth() {
		return this.width;
	}

	public long getTop() {
		return this.top;
	}

	public short getHeight() {
		return this.height;
	}

	/**
	 * Builds a new object on each call and takes its keys from the static table, so callers can
	 * change the result without touching this Location.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(messages[7], this.left);
		json.put(messages[4], this.top);
		json.put(messages[6], this.width);
		json.put(messages[5], this.height);
		return json;
	}

	private static final String messages[];

	// Decodes the XOR-encoded string table
	static {
		// Each character is XORed with a mask chosen by its position mod 5: positions 0 and 5 use
		// 35, positions 1 and 6 use 71, and so on. Each result is then interned.
		String encoded[] = { "", "", "", "", "", "", "", "" };
		String data[] = new String[8];
		for(int index = 0; index < data.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for(int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch(pos % 5) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 63;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			data[index] = (new String(chars)).intern();
		}
		messages = data;
	}
}
