package com.wellarel.commons.util;

/**
 * A test on a value, used to search trees of objects.
 */
public interface Predicate<T> {
  /**
   * Returns true when the value is one the search is looking for.
   */
  boolean test(T value);
}
