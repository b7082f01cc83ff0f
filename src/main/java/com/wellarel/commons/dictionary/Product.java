package com.wellarel.commons.dictionary;

/**
 * Products known to the licence server. getName() is the application id the activation client
 * sends; name() and toString() give the constant name used in key requests and listings.
 */
public enum Product {
  /**
   * The text is the id sent on activation. Renaming the constant changes what name() sends.
   */
  FASTDRAW("FastDraw");

  private final String name;

  private Product(final String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }
}
