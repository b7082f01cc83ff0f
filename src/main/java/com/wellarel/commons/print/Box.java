package com.wellarel.commons.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;

/**
 * A block of page content (a "topic") laid out from template primitives around a content block,
 * spanning ncolumns columns. Subclasses build the primitives; the topic name is the variable
 * ${topic} while the box is laid out.
 */
public abstract class Box extends ContentBlock {
  protected LayoutTemplate template;

  protected DataTree content;

  /**
   * Starts at one column until a subclass sets it.
   */
  protected int ncolumns = 1;

  protected String topicName;

  public Box() {
  }

  protected abstract PrimitiveSet createPrimitives();

  public LayoutTemplate getTemplate() {
    return template;
  }

  public int getNcolumns() {
    return ncolumns;
  }

  @Override
  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    // Put before the superclass lays out, so text that reads ${topic} gets this box's name.
    resolver.put("topic", topicName);
    super.validateImpl(template, resolver, width);
  }

  /**
   * The height of the box, laid out first at its width if it is not yet.
   */
  public int computeHeight(final LayoutTemplate template, final Resolver resolver) {
    try {
      // Lays out at the box's current width, not at a width passed in.
      validate(template, resolver, width);
    }
    catch (final CancelledException e) {
      // A cancelled layout leaves the height it had.
    }
    return getHeight();
  }

  /** Puts the box into the content block of the page. */
  public void putOnPage(final Page page) {
    // The box goes after anything already in the page's content block.
    page.add(this);
  }
}
