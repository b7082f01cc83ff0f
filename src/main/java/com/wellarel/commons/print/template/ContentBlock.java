package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.Predicate;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A slot of a layout that holds a set of primitives: the place where a page or a topic puts its
 * content. Its height follows the content unless the template fixes it (as for the content area
 * of a page).
 */
public class ContentBlock extends Primitive {
  public String id;

  public PrimitiveSet primitives = new PrimitiveSet();

  public ContentBlock() {
  }

  public List<Primitive> getPrimitives() {
    return primitives.primitives;
  }

  @Override
  public ContentBlock copy() {
    return (ContentBlock) super.copy();
  }

  @Override
  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    // The block takes the whole width it is given; the content is laid out at that width, and the
    // height then follows it unless the template fixes it.
    this.width = width;
    primitives.validate(template, resolver, width);
    updateHeight();
  }

  public void recomputeBounds() {
    primitives.recomputeBounds();
    updateHeight();
  }

  private void updateHeight() {
    // A fixed height wins even when the content reaches lower. getMaxY of the content includes the
    // content's own y.
    height = fixedHeight != null ? fixedHeight.intValue() : primitives.getMaxY();
  }

  @Override
  public boolean constrainHeight(final int toHeight) {
    if (getHeight() <= toHeight) return true;
    // The content's own y is taken off, so that the content and not just the block ends at
    // toHeight.
    primitives.constrainHeight(toHeight - primitives.y);
    // After shrinking, the height follows the content even when the template fixed it.
    height = primitives.getMaxY();
    return getHeight() <= toHeight;
  }

  /**
   * Splits the content at sy; the parts are new blocks of the same class (fields copied) holding
   * the two parts of the content. A block whose content cannot leave anything above sy moves whole.
   */
  @Override
  protected SplitResult<? extends ContentBlock> splitImpl(final int sy, final LayoutTemplate template, final boolean allowScaling) {
    // sy is in the parent's coordinates, like y. A block ending on or above the line stays whole.
    if (getMaxY() <= sy) return new SplitResult<ContentBlock>(copy(), null);
    if (y >= sy) return new SplitResult<ContentBlock>(copy());
    // sy - y gives the line in the block's own coordinates.
    final SplitResult<? extends PrimitiveSet> r = primitives.splitImpl(sy - y, template, allowScaling);
    // Nothing of the content stays above the line, so the whole block moves to the next page.
    if (r.getPart1() == null) return new SplitResult<ContentBlock>(copy());
    // The content stays whole above the line, possibly shrunk when allowScaling is set.
    if (r.getPart2() == null) return new SplitResult<ContentBlock>(part(r.getPart1()), null);
    return new SplitResult<ContentBlock>(part(r.getPart1()), part(r.getPart2()));
  }

  private ContentBlock part(final PrimitiveSet content) {
    // A shallow copy: its shared content is replaced at once by the part.
    final ContentBlock part = (ContentBlock) copy(false);
    part.primitives = content;
    // A part is sized by its own content; the template height belongs to the whole block.
    part.fixedHeight = null;
    part.height = content.getMaxY();
    return part;
  }

  @Override
  public void render(final Graphics2D g, final LayoutTemplate template) {
    // Drawing uses a copy of the graphics, so the translation does not reach the caller or later
    // siblings.
    final Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x, y);
    primitives.render(g2, template);
    g2.dispose();
  }

  /**
   * The first primitive, depth first through sets and content blocks, that passes the test; null
   * when none does.
   */
  protected static Primitive find(final PrimitiveSet set, final Predicate<Primitive> test) {
    final List<Primitive> found = findAll(set, test);
    return found.isEmpty() ? null : found.get(0);
  }

  /** All primitives, depth first, that pass the test. */
  protected static List<Primitive> findAll(final PrimitiveSet set, final Predicate<Primitive> test) {
    final List<Primitive> found = new ArrayList<Primitive>();
    collect(set, test, found);
    return found;
  }

  private static void collect(final PrimitiveSet set, final Predicate<Primitive> test, final List<Primitive> found) {
    if (set == null) return;
    // Pre-order: a set or block is tested before its children, so find returns the outermost match
    // first.
    for (final Primitive p : set.primitives) {
      if (test.test(p)) found.add(p);
      // A content block is not a PrimitiveSet, so its content is reached through its primitives
      // field.
      if (p instanceof PrimitiveSet) collect((PrimitiveSet) p, test, found);
      else if (p instanceof ContentBlock) collect(((ContentBlock) p).primitives, test, found);
    }
  }
}
