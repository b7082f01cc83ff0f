/*
 * Lays children out in a row: validateImpl gives the width left after the gaps to the children
 * that are neither validated nor fixed-width, validates them, and layout then places them left to
 * right.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

/**
 * A row: children placed left to right with gap between them. Children without a width of their
 * own share the row's width.
 */
public class HorizontalFlow extends PrimitiveSet {
  public Integer gap = Integer.valueOf(0);

  public HorizontalFlow() {
  }

  @Override
  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    this.width = width;
    // Example: width 300, gap 10, three children, one fixed at 80: free is 300 - 20 - 80 = 200,
    // and the two others get 100 each.
    int free = width - gap() * Math.max(0, primitives.size() - 1);
    int shared = 0;
    for (final Primitive p : primitives) {
      if (p.isValidated() || p.fixedWidth != null) free -= p.isValidated() ? p.width : p.fixedWidth.intValue();
      else shared++;
    }
    for (final Primitive p : primitives) {
      p.validate(template, resolver, shared > 0 ? free / shared : 0);
    }
    layout();
  }

  @Override
  void layout() {
    int left = 0;
    int bottom = 0;
    for (final Primitive p : primitives) {
      p.x = left;
      if (p.top != null) p.y = p.top.intValue();
      left += p.width + gap();
      bottom = Math.max(bottom, p.getMaxY());
    }
    height = fixedHeight != null ? fixedHeight.intValue() : bottom;
  }

  private int gap() {
    return gap == null ? 0 : gap.intValue();
  }
}
