/*
 * Carries the values for adding an item to a portal: URL, title, type, tags, description, keywords
 * and extent, each kept as a plain string. All setters except the one for keywords return the same
 * object, so calls can be chained.
 */
package com.esri.arcgis.discovery.admin.security.portal;

/**
 * Used to add an item into portal
 */

public class AddItemRequest {
	/**
	 * Every field starts null, and its getter returns null until the matching setter is called.
	 */
	private String url = null;
	private String title = null;
	private String type = null;
	private String tags = null;
	private String description = null;
	private String keywords = null;
	private String extent = null;

	public String getKeywords() {
		return keywords;
	}

	/**
	 * Returns nothing, so it cannot sit inside a chain of the other setters and must be called on
	 * its own.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getURL() {
		return url;
	}
	

	public String getDescription() {
		return description;
	}
	
	public AddItemRequest setDescription(final String description) {
		this.description = description;
		return this;
	}
	
	public AddItemRequest setURL(final String url) {
		this.url = url;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public AddItemRequest setTitle(final String title) {
		this.title = title;
		return this;
	}

	public String getType() {
		return type;
	}

	public AddItemRequest setType(final String type) {
		this.type = type;
		return this;
	}

	public String getTags() {
		return tags;
	}

	public AddItemRequest setTags(final String tags) {
		this.tags = tags;
		return this;
	}
	
	public String getExtent() {
		return extent;
	}

	public AddItemRequest setExtent(final String extent) {
		this.extent = extent;
		return this;
	}
	
}
