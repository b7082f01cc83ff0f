package com.wellarel.commons.print.template;

/**
 * A font of a template: a font family of the template with a size and style. A scalable font
 * grows and shrinks with the element it labels; a fixed one keeps its size on the page.
 */
public class Font {
  public String name;

  public String family;

  public float size = 10;

  public boolean bold;

  public boolean italic;

  public boolean scalable;

  /** The java.awt.Font style of this font. */
  public int getStyle() {
    // Neither flag gives 0, which is java.awt.Font.PLAIN; both flags give BOLD | ITALIC.
    return (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
  }
}
