/*
 * Lists the supported sports, each with a display name, description and abbreviation, and allows
 * lookup by ordinal position through an EnumList.
 */
package com.wellarel.commons.dictionary;

import com.wellarel.commons.util.EnumList;

public enum Sport {
  /**
   * ZERO uses the two-argument constructor, so its abbreviation is its name, "ZERO".
   */
  ZERO("ZERO", "NO SPORT"),
  BASKETBALL("Basketball", "Basketball", "BB"),
  FOOTBALL("Football", "Football", "FB"),
  HOCKEY("Hockey", "Hockey", "HK"),
  FIELDHOCKEY("FieldHockey", "Field Hockey", "FH"),
  SOCCER("Soccer", "Soccer", "SC"),
  LACROSSE("Lacrosse", "Lacrosse", "LC"),
  RUGBY("Rugby", "Rugby", "RG"),
  TENNIS("Tennis", "Tennis", "TN"),
  VOLLEYBALL("Volleyball", "Volleyball", "VB"),
  BASEBALL("Baseball", "Baseball", "BS");

  private final String name, description, abbreviation;

  private Sport(final String name, final String description, final String abbreviation) {
    this.name = name;
    this.description = description;
    this.abbreviation = abbreviation;
  }

  /**
   * Reuses the name as the abbreviation when none is given.
   */
  private Sport(final String name, final String description) {
    this(name, description, name);
  }

  /**
   * Built once from all constants in declaration order. getByIndex reads from it.
   */
  private static EnumList<Sport> list = new EnumList<Sport>(Sport.class);

  public static Sport getByIndex(final int index) {
    return list.get(index);
  }

  /**
   * Returns the stored name, not the constant name. FIELDHOCKEY prints as "FieldHockey", while its
   * description is "Field Hockey".
   */
  public final String toString() {
    return name;
  }

  public final String getDescription() {
    return description;
  }

  public final String getAbbreviation() {
    return abbreviation;
  }
}
