package com.wellarel.commons.datatree;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A tree of named values kept in insertion order. A DataTree put as a value becomes a child node
 * and gets this tree as its parent.
 */
public class DataTree implements Serializable {
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

  /**
   * Set only by put. Putting the same child into another tree points it there, and overwriting or
   * replacing the child never clears it.
   */
  private DataTree parent;

  public DataTree() {
  }

  /**
   * Putting an existing key again replaces its value but keeps its original position in the order.
   */
  public void put(final String key, final Object value) {
    if (value instanceof DataTree) {
      ((DataTree) value).parent = this;
    }
    values.put(key, value);
  }

  public Object get(final String key) {
    return values.get(key);
  }

  /**
   * Null when the key is absent; other values are given as text.
   */
  public String getString(final String key) {
    final Object value = values.get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    final Object value = values.get(key);
    // Only a stored Boolean counts. A String "true" still gives the default.
    return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
  }

  /**
   * The child tree under key, or null when there is none.
   */
  public DataTree getDataTree(final String key) {
    final Object value = values.get(key);
    return value instanceof DataTree ? (DataTree) value : null;
  }

  public DataTree getParent() {
    return parent;
  }

  /**
   * A live view: removing a key through it removes the value from the tree.
   */
  public Set<String> keySet() {
    return values.keySet();
  }
}
