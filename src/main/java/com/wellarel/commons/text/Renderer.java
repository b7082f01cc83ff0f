package com.wellarel.commons.text;

import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.lowagie.text.pdf.PdfGraphics2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.View;

/**
 * Lays out simple HTML at a width and draws it. Sizes are multiplied by the scale: width, height
 * and drawing are in the caller's units, text is drawn scale times its font size. While a PDF page
 * is set, text goes into the PDF as real text; otherwise text drawn into a PDF becomes outlines.
 */
public class Renderer {
  /**
   * Static: one page for all renderers at once.
   */
  private static Graphics2D pdfPage;

  private static final Map<String, java.awt.Font> loadedFonts = new HashMap<String, java.awt.Font>();

  /**
   * A 1x1 image used only for font metrics; shared, so every use is synchronized on it.
   */
  private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

  static {
    MEASURE.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    MEASURE.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  private final double scale;

  private java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);

  private String html = "";

  private String alignment = "left";

  private float width;

  private int maxHeight = Integer.MAX_VALUE;

  private int droppedLines;

  private View view;

  private Color viewColor;

  private float visibleHeight;

  public Renderer() {
    this(1);
  }

  public Renderer(final double scale) {
    this.scale = scale;
  }

  /** The PDF page being written, or null when none is. */
  public static void setPdfPage(final Graphics2D page) {
    pdfPage = page;
  }

  public void setRegular(final java.awt.Font font) {
    this.font = font;
  }

  /**
   * Uses a template font: the face file of its family, found through the template's manager, or
   * the system family of that name.
   */
  public void setFont(final Font templateFont, final LayoutTemplate template) {
    java.awt.Font base = null;
    if (template != null && template.fontfamilies != null) {
      for (final Fontfamily family : template.fontfamilies) {
        if (family.name != null && family.name.equals(templateFont.family)) {
          final File file = template.getTemplateManager() == null ? null
              : template.getTemplateManager().getFile(family.getFace(templateFont.getStyle()), template.getTemplateFolder());
          if (file != null) base = load(file);
        }
      }
    }
    // The face files are registered, so the family name with the style finds the right face.
    final String family = base != null ? base.getFamily() : templateFont.family == null ? "SansSerif" : templateFont.family;
    // Created at size 1 and then derived with the float size, so fractional point sizes are kept.
    font = new java.awt.Font(family, templateFont.getStyle(), 1).deriveFont(templateFont.size);
  }

  /**
   * Synchronized because the cache is shared. Keyed by absolute path, so each face file is loaded
   * and registered once; a failed load returns null, is not cached and is tried again next time.
   */
  private static synchronized java.awt.Font load(final File file) {
    java.awt.Font f = loadedFonts.get(file.getAbsolutePath());
    if (f == null) {
      try {
        f = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, file);
        // Registered so that the HTML styles find the family by name.
        GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
        loadedFonts.put(file.getAbsolutePath(), f);
      }
      catch (final Exception e) {
        return null;
      }
    }
    return f;
  }

  public void setHtml(final String html) {
    this.html = html == null ? "" : html;
    // A null view marks the layout as stale; getHeight and draw rebuild it.
    view = null;
  }

  public CharSequence getHtml() {
    return html;
  }

  /** "left", "center" or "right". */
  public void setAlignment(final String alignment) {
    this.alignment = alignment == null ? "left" : alignment;
    view = null;
  }

  public void setWidth(final float width) {
    this.width = width;
    view = null;
  }

  /**
   * Lays the text out; only whole lines that end within maxHeight stay visible.
   */
  public void layout(final int maxHeight) {
    this.maxHeight = maxHeight;
    build(Color.black);
  }

  /** Hides the given number of lines more at the end. */
  public void truncate(final int lines) {
    // Adds to earlier calls; layout does not reset the count.
    droppedLines += lines;
    build(viewColor == null ? Color.black : viewColor);
  }

  public float getHeight() {
    if (view == null) build(Color.black);
    return (float) (visibleHeight * scale);
  }

  private void build(final Color color) {
    final String body = HtmlUtils.getBody(html);
    final JLabel label = new JLabel() {
      // Fractional metrics, so the lines measure as wide as they print.
      @Override
      public FontMetrics getFontMetrics(final java.awt.Font f) {
        synchronized (MEASURE) {
          return MEASURE.getFontMetrics(f);
        }
      }
    };
    label.setFont(font);
    label.setForeground(color);
    view = BasicHTML.createHTMLView(label, "<html><body><div align=\"" + alignment + "\">" + body + "</div></body></html>");
    viewColor = color;
    // Laid out in unscaled units: width 200 at scale 2 is laid out 100 wide and drawn twice as
    // large.
    final float w = (float) (width / scale);
    // Width first with height 0, so the preferred height is that of the text wrapped at this
    // width.
    view.setSize(w, 0);
    final float full = view.getPreferredSpan(View.Y_AXIS);
    view.setSize(w, full);
    // Sorted, and leaves that share a bottom on one line count once.
    final TreeSet<Float> lines = new TreeSet<Float>();
    collectLines(view, new Rectangle2D.Float(0, 0, w, full), lines);
    // The limit in unscaled units; the 0.01 keeps a line that ends exactly at it. Example:
    // maxHeight 30 at scale 1.5 gives 20.01.
    final double limit = maxHeight == Integer.MAX_VALUE ? Double.MAX_VALUE : maxHeight / scale + 0.01;
    final java.util.List<Float> visible = new java.util.ArrayList<Float>();
    for (final Float bottom : lines) {
      if (bottom.floatValue() <= limit) visible.add(bottom);
    }
    // Zero or less when more lines are dropped than fit; the height is then 0.
    final int keep = visible.size() - droppedLines;
    // When everything fits and nothing is dropped, the full preferred height, margins included, is
    // used instead of the last line's bottom.
    if (droppedLines == 0 && visible.size() == lines.size() && full <= limit) visibleHeight = full;
    else visibleHeight = keep > 0 ? visible.get(keep - 1).floatValue() : 0;
  }

  /** Records the bottom of every line: a view whose children are all leaves. */
  private static void collectLines(final View v, final Shape a, final TreeSet<Float> lines) {
    final int n = v.getViewCount();
    boolean leaves = true;
    for (int i = 0; i < n; i++) {
      // A view is a line when none of its children has children.
      leaves &= v.getView(i).getViewCount() == 0;
    }
    if (leaves) {
      // Zero-height allocations are not lines.
      if (a.getBounds2D().getHeight() > 0) lines.add(Float.valueOf((float) a.getBounds2D().getMaxY()));
      return;
    }
    for (int i = 0; i < n; i++) {
      // The root of an HTML view gives its single child no allocation of its own.
      final Shape child = n == 1 && v.getParent() == null ? a : v.getChildAllocation(i, a);
      if (child != null) collectLines(v.getView(i), child, lines);
    }
  }

  public void draw(final Graphics2D g, final float x, final float y) {
    // The foreground is set in the view when it is built, so another color needs a rebuild.
    if (view == null || !g.getColor().equals(viewColor)) build(g.getColor());
    final Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x, y);
    g2.scale(scale, scale);
    final float w = (float) (width / scale);
    // The clip hides lines below visibleHeight; 2 units on each side leave room for glyphs that
    // overhang.
    g2.clip(new Rectangle2D.Float(-2, 0, w + 4, visibleHeight));
    // The area is the full preferred height; the clip does the cutting.
    final Rectangle area = new Rectangle(0, 0, (int) Math.ceil(w), (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)));
    // Only PDF graphics with no PDF page set get outlines; all else is painted as text.
    if (pdfPage == null && g instanceof PdfGraphics2D) drawOutlines(g2, view, area);
    else view.paint(g2, area);
    g2.dispose();
  }

  /** Fills the outlines of the text, so a PDF gets no font. */
  private static void drawOutlines(final Graphics2D g, final View v, final Shape a) {
    if (v instanceof GlyphView) {
      final GlyphView gv = (GlyphView) v;
      try {
        // Trailing white space is removed, so a run of only white space draws nothing.
        final String text = gv.getDocument().getText(gv.getStartOffset(), gv.getEndOffset() - gv.getStartOffset()).replaceAll("\\s+$", "");
        if (text.length() == 0) return;
        final Rectangle2D r = a.getBounds2D();
        final java.awt.Font f = gv.getFont();
        g.setColor(gv.getForeground());
        // Baseline is the top of the allocation plus the ascent.
        final float baseline = (float) (r.getY() + gv.getGlyphPainter().getAscent(gv));
        g.fill(f.createGlyphVector(g.getFontRenderContext(), text).getOutline((float) r.getX(), baseline));
      }
      catch (final BadLocationException e) {
        return;
      }
      return;
    }
    for (int i = 0; i < v.getViewCount(); i++) {
      // Same root rule as in collectLines.
      final Shape child = v.getViewCount() == 1 && v.getParent() == null ? a : v.getChildAllocation(i, a);
      if (child != null) drawOutlines(g, v.getView(i), child);
    }
  }

  public Renderer copy() {
    final Renderer copy = new Renderer(scale);
    copy.font = font;
    copy.html = html;
    copy.alignment = alignment;
    copy.width = width;
    copy.maxHeight = maxHeight;
    copy.droppedLines = droppedLines;
    // Rebuilt in the same color only if this renderer was built, so visibleHeight is recomputed
    // for the copy.
    if (view != null) copy.build(viewColor);
    return copy;
  }
}
