package com.wellarel.commons.print.template;

/**
 * A font family of a template: the font file names of its four faces, found through the
 * template manager. A face may be null; a family without files is a system font family.
 */
public class Fontfamily {
  public String name;

  public String regular;

  public String bold;

  public String italic;

  public String bolditalic;

  /** The file name of the face with the java.awt.Font style, falling back to regular. */
  public String getFace(final int style) {
    String face = null;
    // Styles are compared exactly. Any other style value, or a face left null, falls back to
    // regular, which may itself be null.
    if (style == (java.awt.Font.BOLD | java.awt.Font.ITALIC)) face = bolditalic;
    else if (style == java.awt.Font.BOLD) face = bold;
    else if (style == java.awt.Font.ITALIC) face = italic;
    return face != null ? face : regular;
  }
}
