package com.wellarel.commons.print.template;

import com.wellarel.commons.util.Predicate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A page layout template read from XML. Sizes are in points (1/72 inch). The format:
 *
 * <pre>
 * &lt;template pagewidth="612" pageheight="792" orientation="Portrait" columngap="12" topicgap="12"&gt;
 *   &lt;fontfamily name="Sans" regular="DejaVuSans.ttf" bold="DejaVuSans-Bold.ttf" italic=".." bolditalic=".."/&gt;
 *   &lt;font name="title" family="Sans" size="18" bold="true" italic="false" scalable="false"/&gt;
 *   &lt;set name="page"&gt;
 *     &lt;text font="title" align="center"&gt;&lt;![CDATA[&lt;b&gt;${playbook.name}&lt;/b&gt;]]&gt;&lt;/text&gt;
 *     &lt;contentblock top="12" height="680"/&gt;
 *     &lt;text top="8" align="right"&gt;Page ${page}&lt;/text&gt;
 *   &lt;/set&gt;
 * &lt;/template&gt;
 * </pre>
 *
 * Top-level &lt;set name=".."&gt; elements are the named primitive sets (getPrimitiveSet). Inside
 * them: &lt;set&gt; (a group), &lt;flow gap=".."&gt; (a row, gap defaults to columngap),
 * &lt;contentblock id=".."&gt; (a slot; its child elements are its content) and &lt;text id=".."
 * font=".." align="left|center|right"&gt; whose content is HTML (best in CDATA) with ${..}
 * variables of the Resolver. Every element takes x, width, height (fixed sizes) and either y (a
 * fixed position) or top (space above it when stacked below the element before; default 0). The
 * set "page" lays out a page; its first content block receives the page content, and the page
 * number is the variable ${page}. Font files are found by the template manager in the template's
 * folder or the global folder. Subclasses add their own elements by overriding createPrimitive
 * and read their sets with getPrimitiveSet.
 */
public class LayoutTemplate {
  public Integer pagewidth = Integer.valueOf(612);

  public Integer pageheight = Integer.valueOf(792);

  public String orientation = "Portrait";

  public Integer columngap = Integer.valueOf(12);

  public Integer topicgap = Integer.valueOf(12);

  public List<Fontfamily> fontfamilies = new ArrayList<Fontfamily>();

  private final Map<String, Font> fonts = new HashMap<String, Font>();

  private final Map<String, PrimitiveSet> sets = new HashMap<String, PrimitiveSet>();

  private final File folder;

  private final TemplateManager manager;

  public LayoutTemplate(final InputStream in, final File folder, final TemplateManager manager) throws IOException {
    this.folder = folder;
    this.manager = manager;
    final Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    catch (final Exception e) {
      throw new IOException("Cannot read template: " + e.getMessage(), e);
    }
    pagewidth = intAttr(root, "pagewidth", pagewidth);
    pageheight = intAttr(root, "pageheight", pageheight);
    columngap = intAttr(root, "columngap", columngap);
    topicgap = intAttr(root, "topicgap", topicgap);
    if (root.hasAttribute("orientation")) orientation = root.getAttribute("orientation");
    // Families and fonts are read in a pass of their own, before the sets. A text element may then
    // name a font declared anywhere in the file, since createPrimitive rejects an unknown font.
    for (final Element e : children(root)) {
      if ("fontfamily".equals(e.getTagName())) {
        final Fontfamily family = new Fontfamily();
        family.name = attr(e, "name");
        family.regular = attr(e, "regular");
        family.bold = attr(e, "bold");
        family.italic = attr(e, "italic");
        family.bolditalic = attr(e, "bolditalic");
        fontfamilies.add(family);
      }
      else if ("font".equals(e.getTagName())) {
        final Font font = new Font();
        font.name = attr(e, "name");
        font.family = attr(e, "family");
        // Without a size attribute the font keeps its default of 10 points.
        if (e.hasAttribute("size")) font.size = Float.parseFloat(e.getAttribute("size"));
        // A missing attribute reads as false.
        font.bold = Boolean.parseBoolean(e.getAttribute("bold"));
        font.italic = Boolean.parseBoolean(e.getAttribute("italic"));
        font.scalable = Boolean.parseBoolean(e.getAttribute("scalable"));
        // A later font with the same name replaces the earlier one.
        fonts.put(font.name, font);
      }
    }
    for (final Element e : children(root)) {
      // Top-level sets without a name are not kept.
      if ("set".equals(e.getTagName()) && e.hasAttribute("name")) {
        // A later set with the same name replaces the earlier one.
        sets.put(e.getAttribute("name"), (PrimitiveSet) parse(e));
      }
    }
  }

  public File getTemplateFolder() {
    return folder;
  }

  public TemplateManager getTemplateManager() {
    return manager;
  }

  /** The template font of that name, or null. */
  public Font getFont(final String name) {
    return fonts.get(name);
  }

  /** The named set of the template; an empty set when the template has none of that name. */
  public PrimitiveSet getPrimitiveSet(final String name) {
    final PrimitiveSet set = sets.get(name);
    // A named set is the template's own object, so changes to it reach every later caller. A
    // missing name gives a fresh empty set that the template does not keep.
    return set != null ? set : new PrimitiveSet();
  }

  private Primitive parse(final Element e) throws IOException {
    final Primitive p = createPrimitive(e);
    if (p == null) throw new IOException("Unknown template element <" + e.getTagName() + ">");
    // A y attribute fixes the position and leaves top null. Without one, top defaults to 0, so the
    // element stacks directly below the one before.
    p.x = intAttr(e, "x", Integer.valueOf(0)).intValue();
    if (e.hasAttribute("y")) p.y = intAttr(e, "y", null).intValue();
    else p.top = intAttr(e, "top", Integer.valueOf(0));
    p.fixedWidth = intAttr(e, "width", null);
    p.fixedHeight = intAttr(e, "height", null);
    // Only sets (flows included) and content blocks take child elements. Child elements of other
    // primitives are not parsed.
    final PrimitiveSet content = p instanceof PrimitiveSet ? (PrimitiveSet) p : p instanceof ContentBlock ? ((ContentBlock) p).primitives : null;
    if (content != null) {
      for (final Element child : children(e)) {
        // Children keep their document order, which is also their stacking order.
        content.add(parse(child));
      }
    }
    return p;
  }

  /**
   * Makes the primitive for an element of a set (position and children are read afterwards); null
   * for an unknown element. Subclasses handle their own elements and pass the rest on.
   */
  protected Primitive createPrimitive(final Element e) throws IOException {
    final String name = e.getTagName();
    if ("set".equals(name)) return new PrimitiveSet();
    if ("flow".equals(name)) {
      final HorizontalFlow flow = new HorizontalFlow();
      // A flow without its own gap uses the template's column gap.
      flow.gap = intAttr(e, "gap", columngap);
      return flow;
    }
    if ("contentblock".equals(name)) {
      final ContentBlock block = new ContentBlock();
      block.id = attr(e, "id");
      return block;
    }
    if ("text".equals(name)) {
      final Text text = new Text();
      text.id = attr(e, "id");
      // getTextContent drops the markup of nested elements, so HTML tags survive only inside CDATA
      // or escaped.
      text.html = e.getTextContent().trim();
      if (e.hasAttribute("align")) text.align = e.getAttribute("align");
      if (e.hasAttribute("font")) {
        text.font = fonts.get(e.getAttribute("font"));
        // An unknown font name fails the whole template rather than falling back to a default.
        if (text.font == null) throw new IOException("Unknown font " + e.getAttribute("font"));
      }
      return text;
    }
    return null;
  }

  private static String attr(final Element e, final String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static Integer intAttr(final Element e, final String name, final Integer defaultValue) throws IOException {
    // A missing attribute gives the default, which may be null. A present but malformed one fails
    // the template, naming the attribute.
    if (!e.hasAttribute(name)) return defaultValue;
    try {
      return Integer.valueOf(e.getAttribute(name).trim());
    }
    catch (final NumberFormatException ex) {
      throw new IOException("Bad number in " + name + "=\"" + e.getAttribute(name) + "\"");
    }
  }

  private static List<Element> children(final Element e) {
    final List<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text, whitespace and comment nodes between elements are skipped.
      if (n instanceof Element) list.add((Element) n);
    }
    return list;
  }

  /** The first content block of the set, depth first; null when there is none. */
  public static ContentBlock getContentBlock(final PrimitiveSet set) {
    return getContentBlock(set, null);
  }

  /** The first content block with the id (any content block for null), depth first; or null. */
  public static ContentBlock getContentBlock(final PrimitiveSet set, final String id) {
    return (ContentBlock) ContentBlock.find(set, new Predicate<Primitive>() {
      public boolean test(final Primitive p) {
        // A null id matches any content block.
        return p instanceof ContentBlock && (id == null || id.equals(((ContentBlock) p).id));
      }
    });
  }

  /** Distance from the top of the set to the content of its first content block; 0 if none. */
  public static int getContentBlockOffset(final PrimitiveSet set) {
    final Integer offset = offsetOf(set);
    return offset == null ? 0 : offset.intValue();
  }

  /** As getContentBlockOffset(set), plus an offset inside the content block. */
  public static int getContentBlockOffset(final PrimitiveSet set, final int innerOffset) {
    return getContentBlockOffset(set) + innerOffset;
  }

  private static Integer offsetOf(final PrimitiveSet set) {
    for (final Primitive p : set.primitives) {
      // The block's own y plus the y of its content.
      if (p instanceof ContentBlock) return Integer.valueOf(p.y + ((ContentBlock) p).primitives.y);
      if (p instanceof PrimitiveSet) {
        // A null result means the branch has no content block, so the search goes on to the next
        // sibling. Example: a set at y 30 holding a block at y 12 gives 42.
        final Integer inner = offsetOf((PrimitiveSet) p);
        if (inner != null) return Integer.valueOf(p.y + inner.intValue());
      }
    }
    return null;
  }
}
