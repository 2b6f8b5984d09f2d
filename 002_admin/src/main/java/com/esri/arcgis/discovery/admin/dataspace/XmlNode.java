package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The elements and attributes of the dataspace's XML:
 * &lt;items&gt;&lt;item path="" type="" id="" refCount=""&gt;&lt;info&gt;JSON&lt;/info&gt;&lt;item .../&gt;...&lt;/item&gt;&lt;/items&gt;,
 * each item holding its children.
 */
public enum XmlNode {
  ITEMS("items"), ITEM("item"), PATH("path"), TYPE("type"), ID("id"), REF_COUNT("refCount"), INFO("info");

  private final String name;

  XmlNode(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
