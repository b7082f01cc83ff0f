package com.wellarel.commons.dictionary;

/**
 * Level of a product licence. Constants run from the lowest level to the highest, so the order
 * ranks them (License.isAtLeastProductLevel compares by it); insert new levels by rank.
 */
public enum ProductLevel {
  /**
   * Lowest rank, so isAtLeastProductLevel(TRIAL) holds for every licence.
   */
  TRIAL,
  ADVANCED;
}
