package com.wellarel.commons.print;

import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * One page: a copy of the template's page layout (or of a given layout, for covers), laid out with
 * the resolver's values at the time the page is made, and the content block that receives the
 * page content.
 */
public class Page {
  private final int pageNumber;

  private final PrimitiveSet layout;

  private final ContentBlock cb;

  private Location location;

  public Page(final int pageNumber, final LayoutTemplate template, final Resolver resolver) {
    this(pageNumber, template, resolver, template.getPrimitiveSet("page"));
  }

  public Page(final int pageNumber, final LayoutTemplate template, final Resolver resolver, final PrimitiveSet content) {
    this.pageNumber = pageNumber;
    // Later layout and added content go through this copy, not through the set that was passed in.
    layout = content.copy();
    ContentBlock block = LayoutTemplate.getContentBlock(layout);
    if (block == null) {
      // A layout without a slot still gets one, empty, below its other elements.
      block = new ContentBlock();
      layout.add(block);
    }
    cb = block;
    // Put before validate so ${page} in the layout reads this page's number.
    resolver.put("page", Integer.valueOf(pageNumber));
    try {
      // Laid out once, at the template's page width.
      layout.validate(template, resolver, template.pagewidth.intValue());
    }
    catch (final CancelledException e) {
      // Page text has nothing to cancel; the layout keeps what was laid out.
    }
  }

  public int getPageNumber() {
    return pageNumber;
  }

  /** The content block that receives the page content. */
  public ContentBlock getCb() {
    return cb;
  }

  public void add(final Primitive primitive) {
    cb.primitives.add(primitive);
  }

  /** Bounds of a primitive on the page, or null when it is not on it. */
  public Rectangle getBoundsOf(final Primitive primitive) {
    return layout.getBoundsOf(primitive);
  }

  /** The outline location the page belongs to, or null. */
  public Location getLocation() {
    return location;
  }

  void setLocation(final Location location) {
    this.location = location;
  }

  /**
   * Draws the page; pageWidth different from the laid-out width scales it.
   */
  public void render(final Graphics2D g, final LayoutTemplate template, final Integer pageWidth) {
    // Draws through a copy of the graphics so the scale below does not stay on the caller's
    // graphics.
    final Graphics2D g2 = (Graphics2D) g.create();
    // No scaling when no width is given, when the layout has no width, or when the widths already
    // match. For example, 1224 on a 612-wide layout scales by 2.
    if (pageWidth != null && layout.width > 0 && pageWidth.intValue() != layout.width) {
      final double scale = pageWidth.intValue() / (double) layout.width;
      g2.scale(scale, scale);
    }
    layout.render(g2, template);
    g2.dispose();
  }
}
