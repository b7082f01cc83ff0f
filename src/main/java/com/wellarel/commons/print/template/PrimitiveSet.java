package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered group of primitives, itself a primitive. Children with a top value are stacked one
 * below the other (top is the space above each); the others keep their own position. The height
 * is the bottom of the lowest child unless the template fixes it.
 */
public class PrimitiveSet extends Primitive {
  public List<Primitive> primitives = new ArrayList<Primitive>();

  public PrimitiveSet() {
  }

  public void add(final Primitive primitive) {
    primitives.add(primitive);
  }

  /** Adds the children of the other set. */
  public void addAll(final PrimitiveSet set) {
    primitives.addAll(set.primitives);
  }

  public Primitive get(final int index) {
    return primitives.get(index);
  }

  public int size() {
    return primitives.size();
  }

  public List<Primitive> getPrimitives() {
    return primitives;
  }

  @Override
  public PrimitiveSet copy() {
    return (PrimitiveSet) super.copy();
  }

  /** A new set sharing the children of this one. */
  public PrimitiveSet shallowCopy() {
    return (PrimitiveSet) copy(false);
  }

  @Override
  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    this.width = width;
    for (final Primitive p : primitives) {
      // Each child gets the width left right of its x. Example: width 500, child at x 40 gives
      // 460.
      p.validate(template, resolver, width - p.x);
    }
    layout();
  }

  /**
   * Lays the children out again after some changed size: nested sets first, then this one.
   */
  public void recomputeBounds() {
    for (final Primitive p : primitives) {
      if (p instanceof PrimitiveSet) ((PrimitiveSet) p).recomputeBounds();
      else if (p instanceof ContentBlock) ((ContentBlock) p).recomputeBounds();
    }
    layout();
  }

  /**
   * Places stacked children and sets the height; HorizontalFlow places them side by side.
   */
  void layout() {
    int bottom = 0;
    for (final Primitive p : primitives) {
      // A stacked child goes below the lowest bottom so far, not just below the previous child.
      // Example: a child fixed at y 0 with height 50, then a child with top 10, puts the second at
      // y 60.
      if (p.top != null) p.y = bottom + p.top.intValue();
      // Children placed by y also push the bottom down for the stacked ones after them.
      bottom = Math.max(bottom, p.getMaxY());
    }
    height = fixedHeight != null ? fixedHeight.intValue() : bottom;
  }

  @Override
  public boolean constrainHeight(final int toHeight) {
    for (final Primitive p : primitives) {
      // Only children crossing the line are shrunk, to the room left below their own y. The layout
      // after each one moves later stacked children up.
      if (p.getMaxY() > toHeight && p.y < toHeight) p.constrainHeight(toHeight - p.y);
      layout();
    }
    return getHeight() <= toHeight;
  }

  /**
   * Children above sy stay, children below move, a child crossing sy is split in turn. The moved
   * children are shifted up so that the first starts at the top of part 2.
   */
  @Override
  protected SplitResult<? extends PrimitiveSet> splitImpl(final int sy, final LayoutTemplate template, final boolean allowScaling) {
    // sy is in the parent's coordinates; local is the same line in this set's coordinates.
    final int local = sy - y;
    final List<Primitive> first = new ArrayList<Primitive>();
    final List<Primitive> second = new ArrayList<Primitive>();
    for (final Primitive p : primitives) {
      if (p.getMaxY() <= local) {
        // Copies keep the original set unchanged.
        first.add(p.copy());
      }
      else if (p.y >= local) {
        second.add(p.copy());
      }
      else {
        final SplitResult<? extends Primitive> r = p.split(local, template, allowScaling);
        if (r.getPart1() != null) first.add(r.getPart1());
        if (r.getPart2() != null) {
          // The moving part keeps the child's old y for now; part() then shifts all moved children
          // together.
          r.getPart2().y = p.y;
          second.add(r.getPart2());
        }
      }
    }
    // part1 keeps its positions; part2 is shifted to start at the top.
    return new SplitResult<PrimitiveSet>(part(first, 0), part(second, -1));
  }

  private PrimitiveSet part(final List<Primitive> children, final int shift) {
    // An empty side gives null. A null part1 makes the caller move the whole set.
    if (children.isEmpty()) return null;
    // A shallow copy takes this set's fields; the children are replaced right after.
    final PrimitiveSet part = (PrimitiveSet) copy(false);
    part.primitives = children;
    if (shift < 0) {
      int minY = Integer.MAX_VALUE;
      // Example: moved children at y 300 and 340 end up at 0 and 40.
      for (final Primitive p : children) minY = Math.min(minY, p.y);
      for (final Primitive p : children) {
        p.y -= minY;
        // Stacked children start at the top of the new part.
        if (p.top != null && p.y == 0) p.top = Integer.valueOf(0);
      }
    }
    // A part is sized by its own children; the template height belongs to the whole set.
    part.fixedHeight = null;
    part.layout();
    return part;
  }

  /**
   * Bounds of a descendant relative to this set, or null when it is not in it.
   */
  public Rectangle getBoundsOf(final Primitive primitive) {
    if (primitive == null) return null;
    for (final Primitive p : primitives) {
      Rectangle r = null;
      // The match is by identity, not by equals.
      if (p == primitive) {
        r = new Rectangle(0, 0, p.width, p.getHeight());
      }
      else if (p instanceof PrimitiveSet) {
        r = ((PrimitiveSet) p).getBoundsOf(primitive);
      }
      else if (p instanceof ContentBlock && ((ContentBlock) p).primitives != null) {
        final PrimitiveSet inner = ((ContentBlock) p).primitives;
        r = inner.getBoundsOf(primitive);
        // The content's offset inside the block is added here; the block's own position is added
        // below.
        if (r != null) r.translate(inner.x, inner.y);
      }
      if (r != null) {
        r.translate(p.x, p.y);
        return r;
      }
    }
    return null;
  }

  @Override
  public void render(final Graphics2D g, final LayoutTemplate template) {
    // Drawing uses a copy of the graphics, so the translation does not reach the caller or later
    // siblings.
    final Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x, y);
    for (final Primitive p : primitives) {
      p.render(g2, template);
    }
    g2.dispose();
  }
}
