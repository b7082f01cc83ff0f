package com.wellarel.commons.print;

/**
 * The continuation of a location on a later page (a table of contents running over, the rest of
 * a split play). It is a child of the location it continues.
 */
public class ContinuationLocation extends Location {
  /**
   * Passing the continued location as parent makes this one its child once it gets a page.
   */
  public ContinuationLocation(final Page page, final Location continued) {
    super(page, continued);
  }
}
