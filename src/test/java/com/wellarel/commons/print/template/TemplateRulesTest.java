/*
 * Checks primitive layout rules without a template. It covers how a PrimitiveSet stacks and splits
 * texts, how a Text is constrained to whole lines inside a ContentBlock, how copy honours the
 * NoCopy and CopyValidated field annotations, how a Resolver fills ${...} placeholders, and when
 * HTML counts as having content.
 */
package com.wellarel.commons.print.template;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.text.HtmlUtils;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TemplateRulesTest {
  /**
   * top is the gap above the text inside its parent stack.
   */
  static Text text(final String html, final Integer top) {
    final Text t = new Text();
    t.html = html;
    t.top = top;
    return t;
  }

  static PrimitiveSet stack(final Primitive... children) throws Exception {
    final PrimitiveSet set = new PrimitiveSet();
    for (final Primitive p : children) set.add(p);
    // Validated at width 200 with no template and an empty resolver, which fixes each child's
    // height and position.
    set.validate(null, new Resolver(null), 200);
    return set;
  }

  @Test
  void splitKeepsWhatFitsAndMovesTheRestToTheTop() throws Exception {
    final PrimitiveSet set = stack(text("one", 0), text("two", 4), text("a<br>b<br>c", 4));
    final int line = set.get(0).getHeight();
    // Heights add up with the tops as gaps: one (line) + 4 + two (line) + 4 + the three-line text
    // gives 5 × line + 8.
    assertEquals(3 * line + 8 + 2 * line, set.getHeight());
    // The limit 2 × line + 6 falls inside the 4-unit gap before the third text. The first two
    // texts stay, and the third moves to part two at y 0, dropping its gap.
    final Primitive.SplitResult<? extends Primitive> r = set.split(2 * line + 6, null, false);
    final PrimitiveSet first = (PrimitiveSet) r.getPart1(), second = (PrimitiveSet) r.getPart2();
    assertEquals(2, first.size());
    assertEquals(2 * line + 4, first.getHeight());
    assertEquals(1, second.size());
    assertEquals(0, second.get(0).getY());
    assertEquals(3 * line, second.getHeight());
    // Part one holds copies, and the original set keeps all three children.
    assertNotSame(set.get(0), first.get(0));
    assertEquals(3, set.size());
    // A text cannot be cut: crossing the line it moves whole, unless it may be shrunk.
    final Primitive.SplitResult<? extends Primitive> moved = set.split(2 * line + 8 + line, null, false);
    assertEquals(2, ((PrimitiveSet) moved.getPart1()).size());
    // At 3 × line + 8, the third text would cross the limit by two lines. With shrinking allowed
    // it is cut to fit, and no part two remains.
    final Primitive.SplitResult<? extends Primitive> shrunk = set.split(2 * line + 8 + line, null, true);
    assertNull(shrunk.getPart2());
    assertEquals(2 * line + 8 + line, shrunk.getPart1().getHeight());
  }

  @Test
  void constrainingKeepsWholeLinesAndRestacks() throws Exception {
    final Text notes = text("1<br>2<br>3<br>4<br>5", 0);
    final ContentBlock block = new ContentBlock();
    block.primitives = stack(notes, text("end", 2));
    final int line = notes.getHeight() / 5;
    block.recomputeBounds();
    final int full = block.getHeight();
    // A limit of two and a half lines leaves two whole lines, within one unit of rounding.
    assertTrue(notes.constrainHeight(2 * line + line / 2));
    assertEquals(2 * line, notes.getHeight(), 1);
    notes.truncate(1);
    // recomputeBounds restacks the block. "end" now sits 2 below the shortened notes, and the
    // block shrinks by the four lines removed.
    block.recomputeBounds();
    assertEquals(line, notes.getHeight(), 1);
    assertEquals(notes.getMaxY() + 2, block.primitives.get(1).getY());
    assertTrue(block.getHeight() < full - 3 * line + 2);
    // A negative limit is refused.
    assertFalse(text("x", 0).constrainHeight(-1));
  }

  static class Item extends Primitive {
    /**
     * The assertions below expect three things of a copy. cache comes back empty, laidOut is
     * carried over only once the source has been validated, and other fields are copied, with the
     * Primitive field and the list of primitives copied deeply.
     */
    @NoCopy
    List<String> cache = new ArrayList<String>();

    @CopyValidated
    int laidOut;

    String name;

    Text child;

    List<Primitive> list = new ArrayList<Primitive>();

    @Override
    protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) {
      // Records the width passed to validate, so the copy test can see whether validated state
      // carried over.
      laidOut = width;
    }

    @Override
    public void render(final Graphics2D g, final LayoutTemplate template) {
    }
  }

  @Test
  void copyFollowsTheFieldAnnotations() throws Exception {
    final Item item = new Item();
    item.cache.add("x");
    item.name = "n";
    item.child = text("c", 0);
    item.list.add(text("d", 0));
    item.laidOut = 5;
    Item copy = (Item) item.copy();
    assertEquals(0, copy.laidOut);
    assertTrue(copy.cache.isEmpty());
    assertEquals("n", copy.name);
    assertNotSame(item.child, copy.child);
    assertNotSame(item.list.get(0), copy.list.get(0));
    item.validate(null, new Resolver(null), 70);
    copy = (Item) item.copy();
    assertEquals(70, copy.laidOut);
    assertTrue(copy.isValidated());
  }

  @Test
  void textTakesResolverValues() throws Exception {
    final DataTree project = new DataTree();
    project.put("team", "Owls");
    final Resolver r = new Resolver(project);
    final DataTree play = new DataTree();
    play.put("name", "Zone <2>");
    r.put("play", play);
    r.getDataTree("frame").put("description", "<html><head><title>t</title></head><body><p>Cut left</p></body></html>");
    // Dotted names reach into nested data trees, and plain names fall back to the project tree.
    // Values are HTML-escaped, an HTML document contributes only its body content, and unknown
    // names become empty.
    assertEquals("Zone &lt;2&gt; Owls <p>Cut left</p> []", r.resolve("${play.name} ${team} ${frame.description} [${none}]"));
    r.put("play.name", "Custom");
    assertEquals("Custom", r.resolve("${play.name}"));
    // Clearing the override with null is expected to bring back the escaped tree value. The test
    // checks this by matching the height of a text that holds that value directly.
    r.put("play.name", (Object) null);
    final Text t = text("<b>${play.name}</b>", 0);
    t.validate(null, r, 300);
    final Text wide = text("<b>Zone &lt;2&gt;</b>", 0);
    wide.validate(null, r, 300);
    assertTrue(t.getHeight() > 0);
    assertEquals(wide.getHeight(), t.getHeight());
  }

  @Test
  void htmlHasContentOnlyWithVisibleText() {
    // Whitespace and non-breaking spaces alone are not content, while an image counts even without
    // text.
    assertFalse(HtmlUtils.hasContent("<html><head><title>T</title></head><body><p> &nbsp; </p></body></html>"));
    assertFalse(HtmlUtils.hasContent(""));
    assertTrue(HtmlUtils.hasContent("<html><body><p>Go</p></body></html>"));
    assertTrue(HtmlUtils.hasContent("<img src='a.png'>"));
  }
}
