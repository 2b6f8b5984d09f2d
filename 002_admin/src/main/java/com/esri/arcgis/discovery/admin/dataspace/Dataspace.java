/*
 * Keeps a registry of data items as a sorted set of root items, each holding its own tree of
 * descendants, and handles registration, removal and lookup against it. Each path-based operation
 * first finds the owning root by binary-searching a sorted array copy of the root set, using a
 * placeholder key from createIgnoredItem, and then delegates to that root's descendant methods.
 * Removal is refused while an item's total reference count is above zero. fromXml rebuilds a
 * registry by registering item elements in document order, and toXml writes each root, which
 * serialises its own subtree.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The constructor is private, so instances come only from newInstance or fromXml.
 */
public final class Dataspace {

  /**
   * Ordering and uniqueness come from DataItem's comparison. Iteration order, and therefore the
   * JSON output, XML output and search order, follows it.
   */
  private SortedSet<DataItem> rootItems = new TreeSet<DataItem>();

  /**
   * Read by index only, so each index must keep its meaning.
   */
  private static final String[] constants = new String[] {
    /*     0 */ decode("\100\045\135\170\102\061\120\130\012\062\064\051"),
    /*     1 */ decode(""),
    /*     2 */ decode("\072\074"),
    /*     3 */ decode("\154\142\035\127\125\152\150\037\120"),
    /*     4 */ decode(""),
    /*     5 */ decode("\152\142\006\102\160\114\150\024\140\163\153\143\006")
  };

  // XOR-decodes an encoded string constant, cycling through a five value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 30;
          break;
        case 1:
          key = 13;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 28;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  private Dataspace() {}

  public Collection<DataItem> getRootItems() {
    // The view is read-only but backed by the live set, so later registrations and removals show
    // through it.
    return Collections.unmodifiableCollection(rootItems);
  }

  /**
   * Paths appear in the set's sorted order under a single key, and an empty registry yields an
   * empty array.
   */
  public JSONObject toRootItemsJson() {
    JSONArray paths = new JSONArray();
    for(DataItem item : rootItems) {
      paths.put(item.getPath());
    }

    JSONObject rootItemsJson = new JSONObject();
    rootItemsJson.put(constants[3], paths);

    return rootItemsJson;
  }

  public DataItemRegisterResult registerItem(DataItem item) {
    Args.checkForNull(new Object[] {item});

    if(item.isRootItem()) {
      // Set.add returns false when a root comparing equal is already present, which is reported as
      // EXISTS instead of replacing it.
      return rootItems.add(item)
        ? DataItemRegisterResult.SUCCESS
        : DataItemRegisterResult.EXISTS;
    }

    // A TreeSet's toArray follows its sorted order, which meets the sorted-array precondition of
    // Arrays.binarySearch. A non-negative index means some root compares equal to the placeholder
    // built from the item's path.
    DataItem[] rootItemsArray = rootItems.toArray(new DataItem[] {});
    int index = Arrays.binarySearch(rootItemsArray, createIgnoredItem(item.getPath()));

    // A negative index means no root item compares equal to the key, so there is no root to attach
    // the item under.
    if(index < 0) {      
      return DataItemRegisterResult.PARENT_NOT_REGISTERED;
    }

    DataItem rootItem = rootItemsArray[index];

    // The root decides the outcome for a descendant, and its result is returned unchanged.
    return rootItem.registerDescendant(item);
  }

  public DataItemUnregisterResult unregisterItem(String path) {
    Args.checkForNull(new Object[] {path});

    if(DataItem.isRootItemPath(path)) {
      DataItem[] rootItemsArray = rootItems.toArray(new DataItem[] {});
      int index = Arrays.binarySearch(rootItemsArray, createIgnoredItem(path));

      if(index < 0) { return DataItemUnregisterResult.DOES_NOT_EXIST; }

      DataItem rootItem = rootItemsArray[index];

      // A root that still has references is refused before any removal, so the set is left
      // unchanged.
      if(rootItem.computeTotalRefCount() > 0) {
        return DataItemUnregisterResult.HAS_REFERENCES;
      }

      return rootItems.remove(rootItem)
        ? DataItemUnregisterResult.SUCCESS
        : DataItemUnregisterResult.DOES_NOT_EXIST;
    }

    DataItem itemToRemove = findItemByPath(path);
    if(itemToRemove == null) return DataItemUnregisterResult.DOES_NOT_EXIST;

    if(itemToRemove.computeTotalRefCount() > 0) {
      return DataItemUnregisterResult.HAS_REFERENCES;
    }

    // The parent is found by its own path through the same root search, and the child is then
    // detached from it.
    DataItem parent = findItemByPath(itemToRemove.getParentPath());

    return parent.removeChild(itemToRemove)
      ? DataItemUnregisterResult.SUCCESS
      : DataItemUnregisterResult.DOES_NOT_EXIST;
  }

  public DataItem findItemByPath(String path) {
    Args.checkForNull(new Object[] {path});
    // The path is normalised before the search, so both the placeholder key and the descendant
    // lookup see the same form.
    path = DataItem.normalizePath(path);

    DataItem[] rootItemsArray = rootItems.toArray(new DataItem[] {});
    int index = Arrays.binarySearch(rootItemsArray, createIgnoredItem(path));

    if(index < 0) { return null; } 

    DataItem rootItem = rootItemsArray[index];

    // Returns null when no root matches; otherwise it returns whatever the root's descendant
    // lookup produces.
    return rootItem.findDescendantByPath(path);
  }

  public Collection<DataItem> findItems(DataItemFilter filter) {
    Args.checkForNull(new Object[] {filter});

    // The filter type selects exactly one strategy, and any type not listed yields an empty list.
    if(filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY) {
      return findRootItemsByType(filter);
    } else if(filter.getFilterType() == DataItemFilter.FilterType.PARENT) {
      return findChildren(filter);
    } else if(filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR) {
      return findDescendants(filter);
    } else if (filter.getFilterType() == DataItemFilter.FilterType.ID) {
      return findItemsById(filter);
    } else {
      return Collections.emptyList();
    }
  }

  private Collection<DataItem> findDescendants(DataItemFilter filter) {
    DataItem parent = findItemByPath(filter.getParentPath());
    if(parent == null) return Collections.emptyList();

    Collection<DataItemType> matchingTypes = filter.getTypes();
    // The search starts from the parent's children, so the parent itself is never passed to
    // collectItemsOfTypes.
    Collection<DataItem> descendants = parent.getChildren();
    List<DataItem> result = new LinkedList<DataItem>();
    
    for(DataItem descendant : descendants) {
      result.addAll(descendant.collectItemsOfTypes(matchingTypes));
    }

    return result;
  }

  private Collection<DataItem> findChildren(DataItemFilter filter) {
    Collection<DataItemType> matchingTypes = filter.getTypes();
    Collection<DataItem> candidates = null;
    String parentPath = filter.getParentPath();

    // An empty parent path means the top level, so the root items themselves are the candidates.
    if(parentPath.equals("")) {
      candidates = rootItems;
    } else {
      DataItem parent = findItemByPath(parentPath);
      if(parent == null) return Collections.emptyList();

      candidates = parent.getChildren();
    }

    // With no types given, the candidates are returned unfiltered.
    if(matchingTypes.isEmpty()) return candidates;

    List<DataItem> result = new LinkedList<DataItem>();
    for(DataItem candidate : candidates) {
      if(matchingTypes.contains(candidate.getType())) result.add(candidate);
    }

    return result;
  }

  private Collection<DataItem> findRootItemsByType(DataItemFilter filter) {
    List<DataItem> result = new LinkedList<DataItem>();
    Collection<DataItemType> matchingTypes = filter.getTypes();

    // Roots are visited in sorted order, so results are grouped by root in that order.
    for(DataItem rootItem : rootItems) {
      result.addAll(rootItem.collectItemsOfTypes(matchingTypes));
    }
    
    return result;
  }

  private Collection<DataItem> findItemsById(DataItemFilter filter) {
    DataItem dataItem = null;
    String id = filter.getId();

    // Roots are searched in sorted order, and the first match ends the search, so later roots are
    // not examined.
    for (DataItem rootItem : rootItems) {
      dataItem = rootItem.findById(id);
      if (dataItem != null) {
        break;
      }
    }

    return dataItem == null
      ? Collections.<DataItem>emptyList()
      : Arrays.asList(new DataItem[] { dataItem });
  }

  // Builds a placeholder item of type IGNORE for the given path, used as the
  // binary search key among the root items.
  private DataItem createIgnoredItem(String path) {
    String unusedValue = constants[1];
    // replaceAll treats the first constant as a regular expression and the third as its
    // replacement, rewriting the path before it becomes the search key.
    String normalizedPath = path.replaceAll(constants[0], constants[2]);

    return new DataItem.Builder(normalizedPath, DataItemType.IGNORE).build();
  }

  public static JSONObject toComputeTotalRefCountJson(int totalRefCount) {
    JSONObject getTotalRefResult = new JSONObject();
    // Wraps the count in a one-key object for a JSON response.
    getTotalRefResult.put(constants[5], totalRefCount);

    return getTotalRefResult;
  }

  public static Dataspace fromXml(Document dataspaceXml) {
    Args.checkForNull(new Object[] {dataspaceXml});

    Dataspace dataspace = Dataspace.newInstance();
    Element root = dataspaceXml.getDocumentElement();
    List<Element> items = XMLUtil.getChildElements(root, XmlNode.ITEM.getName());

    // Items are registered in document order, so a descendant listed before its root gets
    // PARENT_NOT_REGISTERED.
    for(Element item : items) {
      DataItem dataItem = DataItem.fromXml(item);
      DataItemRegisterResult registerResult = dataspace.registerItem(dataItem);
      // Any result other than SUCCESS is logged as severe and the item is skipped, so loading
      // continues with the remaining items.
      if(registerResult != DataItemRegisterResult.SUCCESS){
        logger().log(Level.SEVERE,
          AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(dataItem));
      }
    }

    return dataspace;
  }

  public Document toXml() throws AdminException {
    try {
      Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
      Element root = doc.getDocumentElement();

      // Each root writes itself, and its subtree, under the document element in sorted order.
      for(DataItem item : rootItems) {
        item.toXml(root);
      }

      return doc;
    } catch(Exception e) {
      // Any failure while building the document is rethrown as an AdminException with the original
      // as its cause.
      throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), e);
    }
  }

  public static Dataspace newInstance() {return new Dataspace();}

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // A header line with the root count comes first, followed by one deep listing per root.
    buffer.append(constants[4] + rootItems.size() + "\n");

    for(DataItem rootItem : rootItems) {
      buffer.append(rootItem.deepToString() + "\n");
    }

    return buffer.toString();
  }
  
  public static Logger logger() {
    // The logger is requested from the factory on each call, using the default log, etc and stats
    // directories.
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }
}
