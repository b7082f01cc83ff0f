package com.wellarel.commons.dictionary;

/**
 * Level of vendor support that comes with a licence.
 */
public enum SupportLevel {
  /**
   * getName gives the display text; name() gives the constant name NONE.
   */
  NONE("None");

  private final String name;

  private SupportLevel(final String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }
}
