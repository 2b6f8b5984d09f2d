package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * An item of the dataspace: a path such as /fileShares/share1 (a root item has one segment, as /fileShares), a
 * type, an id, the JSON info describing the data, the number of references to it, and its children. Items are
 * ordered by path.
 */
public class DataItem implements Comparable<DataItem> {

  private final String path;
  private final DataItemType type;
  private final String id;
  private final JSONObject info;
  private final int refCount;
  private final SortedSet<DataItem> children = new TreeSet<DataItem>();

  public static class Builder {
    private final String path;
    private final DataItemType type;
    private JSONObject info = new JSONObject();

    public Builder(String path, DataItemType type) {
      this.path = normalizePath(path);
      this.type = type;
    }

    public Builder info(JSONObject info) {
      this.info = info;
      return this;
    }

    public DataItem build() {
      return new DataItem(path, type, UUID.randomUUID().toString(), info, 0);
    }
  }

  private DataItem(String path, DataItemType type, String id, JSONObject info, int refCount) {
    this.path = path;
    this.type = type;
    this.id = id;
    this.info = info;
    this.refCount = refCount;
  }

  /** @return the path with forward slashes, a leading slash and no trailing one */
  public static String normalizePath(String path) {
    String normalized = path.replace('\\', '/');
    if (!normalized.startsWith("/")) normalized = "/" + normalized;
    while (normalized.length() > 1 && normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  public static boolean isRootItemPath(String path) {
    return normalizePath(path).lastIndexOf('/') == 0;
  }

  public boolean isRootItem() {
    return isRootItemPath(path);
  }

  public String getPath() {
    return path;
  }

  /** @return the parent's path; "" for a root item */
  public String getParentPath() {
    return path.substring(0, path.lastIndexOf('/'));
  }

  public DataItemType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public JSONObject getInfo() {
    return info;
  }

  public Collection<DataItem> getChildren() {
    return Collections.unmodifiableCollection(children);
  }

  /** @return the item at the path among this item and its descendants, or null */
  public DataItem findDescendantByPath(String descendantPath) {
    if (path.equals(descendantPath)) return this;
    for (DataItem child : children) {
      if (descendantPath.equals(child.path) || descendantPath.startsWith(child.path + "/")) {
        return child.findDescendantByPath(descendantPath);
      }
    }
    return null;
  }

  /** Adds the item under its parent among this item and its descendants. */
  public DataItemRegisterResult registerDescendant(DataItem item) {
    DataItem parent = findDescendantByPath(item.getParentPath());
    if (parent == null) return DataItemRegisterResult.PARENT_NOT_REGISTERED;
    return parent.children.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
  }

  public boolean removeChild(DataItem child) {
    return children.remove(child);
  }

  /** @return the references to this item and to its descendants */
  public int computeTotalRefCount() {
    int total = refCount;
    for (DataItem child : children) {
      total += child.computeTotalRefCount();
    }
    return total;
  }

  /** @return this item and its descendants that have one of the types, or all of them if no type is given */
  public Collection<DataItem> collectItemsOfTypes(Collection<DataItemType> types) {
    List<DataItem> items = new LinkedList<DataItem>();
    if (types.isEmpty() || types.contains(type)) items.add(this);
    for (DataItem child : children) {
      items.addAll(child.collectItemsOfTypes(types));
    }
    return items;
  }

  /** @return the item with the id among this item and its descendants, or null */
  public DataItem findById(String itemId) {
    if (id.equals(itemId)) return this;
    for (DataItem child : children) {
      DataItem found = child.findById(itemId);
      if (found != null) return found;
    }
    return null;
  }

  /** Appends this item, with its descendants, to the parent element. */
  public void toXml(Element parent) {
    Element element = XMLUtil.createChildElement(parent, XmlNode.ITEM.getName(), null);
    element.setAttribute(XmlNode.PATH.getName(), path);
    element.setAttribute(XmlNode.TYPE.getName(), type.name());
    element.setAttribute(XmlNode.ID.getName(), id);
    element.setAttribute(XmlNode.REF_COUNT.getName(), String.valueOf(refCount));
    XMLUtil.createChildElement(element, XmlNode.INFO.getName(), info.toString());
    for (DataItem child : children) {
      child.toXml(element);
    }
  }

  /** @return the item, with its descendants, that the element holds */
  public static DataItem fromXml(Element element) {
    DataItem item = new DataItem(element.getAttribute(XmlNode.PATH.getName()),
      DataItemType.valueOf(element.getAttribute(XmlNode.TYPE.getName())),
      element.getAttribute(XmlNode.ID.getName()),
      new JSONObject(XMLUtil.getTextContentOfChildElement(element, XmlNode.INFO.getName(), false)),
      Integer.parseInt(element.getAttribute(XmlNode.REF_COUNT.getName())));
    for (Element child : XMLUtil.getChildElements(element, XmlNode.ITEM.getName())) {
      item.children.add(fromXml(child));
    }
    return item;
  }

  @Override
  public int compareTo(DataItem other) {
    return path.compareTo(other.path);
  }

  @Override
  public String toString() {
    return path + " (" + type + ")";
  }

  /** @return this item and its descendants, one a line, indented by depth */
  public String deepToString() {
    StringBuilder buffer = new StringBuilder(toString());
    for (DataItem child : children) {
      buffer.append("\n  ").append(child.deepToString().replace("\n", "\n  "));
    }
    return buffer.toString();
  }
}
