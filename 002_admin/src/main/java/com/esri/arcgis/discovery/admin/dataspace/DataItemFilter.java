package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Arrays;
import java.util.Collection;

/**
 * What a search of the dataspace looks for: items of some types (all types when none are given) among all
 * items, among the children of a parent, or among the descendants of an ancestor; or the item with an id.
 */
public class DataItemFilter {

  public enum FilterType { TYPES_ONLY, PARENT, ANCESTOR, ID }

  private final FilterType filterType;
  private final String parentPath;
  private final Collection<DataItemType> types;
  private final String id;

  /**
   * @param parentPath the parent's or ancestor's path; "" for the root items
   * @param types the types looked for; none for all types
   */
  public DataItemFilter(FilterType filterType, String parentPath, String id, DataItemType... types) {
    this.filterType = filterType;
    this.parentPath = parentPath;
    this.id = id;
    this.types = Arrays.asList(types);
  }

  public FilterType getFilterType() {
    return filterType;
  }

  public String getParentPath() {
    return parentPath;
  }

  public Collection<DataItemType> getTypes() {
    return types;
  }

  public String getId() {
    return id;
  }
}
