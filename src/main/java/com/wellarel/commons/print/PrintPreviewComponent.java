/*
 * Swing component that draws one page of a Printer at a zoom taken from its editor. Page size
 * comes from the printer's template in points and becomes a PageFormat with no margins. Pages are
 * laid out lazily, when a printer is set or a page is shown while the component is on screen. When
 * painting finds no pages yet, it queues one editor rebuild on the Swing event thread and draws
 * only a blank page until pages exist.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This component is responsible for displaying a print preview. This has a
 * Printer object set on it and a page number at which to start at.
 *
 */
public class PrintPreviewComponent extends JComponent {
  private Printer printer;

  /**
   * One-based page being shown; paintComponent passes pageNumber - 1 to the printer.
   */
  int pageNumber = 1;

  PrintPreviewEditor editor;

  public PrintPreviewComponent(final PrintPreviewEditor editor) {
    this.editor = editor;
  }

  /**
   * Template width is in points at 72 per inch, so 612 gives 8.5 inches. Any exception, such as a
   * null printer or template, falls back to 8.5.
   */
  public float getPageWidth() {
    try {
      return printer.template.pagewidth.intValue() / 72F;
    }
    catch (final Exception e) {
      return 8.5F;
    }
  }

  /**
   * Same conversion for height: 792 points gives 11 inches, and any failure falls back to 11.
   */
  public float getPageHeight() {
    try {
      return printer.template.pageheight.intValue() / 72F;
    }
    catch (final Exception e) {
      return 11F;
    }
  }

  /**
   * Converts the inch sizes back to points. The imageable area is the whole page with its origin
   * at 0,0, so pages are laid out with no margins.
   */
  PageFormat pageformat = new PageFormat() {
    public double getWidth() { return getPageWidth() * 72; }

    public double getHeight() { return getPageHeight() * 72; }

    public double getImageableWidth() { return getWidth(); }

    public double getImageableHeight() { return getHeight(); }

    public double getImageableX() { return 0; }

    public double getImageableY() { return 0; }
  };

  /**
   * Always resets to page 1. Layout runs only if the printer has no pages yet and the component is
   * on screen.
   */
  public void setPrinter(final Printer printer) {
    this.printer = printer;
    pageNumber = 1;
    if (printer == null) { return; }
    revalidate();
    if (printer.pages == null && isShowing()) layoutPages();
  }

  private void layoutPages() {
    try {
      printer.layoutPages(pageformat);
    }
    catch (final Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
    }
  }

  public Printer getPrinter() {
    return printer;
  }

  /**
   * Clamps the request into 1..page count. For 5 pages, 7 becomes 5 and 0 becomes 1. With 0 pages
   * the result is 0.
   */
  public void showPage(int number) {
    if (printer == null) return;
    if (printer.pages == null && isShowing()) layoutPages();
    number = Math.min(Math.max(1, number), getPageCount());
    pageNumber = number;
    setSize(getPreferredSize());
    revalidate();
    repaint();
  }

  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * A null printer or a null page list both land in the catch and count as 0 pages.
   */
  public int getPageCount() {
    try {
      return printer.pages.size();
    }
    catch (final NullPointerException e) {
      return 0;
    }
  }

  @Override
  public Dimension getPreferredSize() {
    final float scale = getScale();
    return new Dimension((int) (pageformat.getWidth() * scale), (int) (pageformat.getHeight() * scale));
  }

  /**
   * Pixels per point. At 96 dpi and zoom 100 this gives 96 * 100 / 100 / 72 ≈ 1.33. At zoom 50 it
   * gives ≈ 0.67.
   */
  public float getScale() {
    final float zoom = editor.getZoom();
    return Toolkit.getDefaultToolkit().getScreenResolution() * zoom / 100 / 72;
  }

  /**
   * Set while a rebuild request is queued, so repeated paints with no pages queue only one
   * request.
   */
  private boolean rebuildingPreview;

  @Override
  public void paintComponent(final Graphics graphics) {
    if (printer == null) return;
    // Paired with Rendering.pop at the end of the method, which runs even when printing throws,
    // because that exception is caught above it.
    Rendering.push(graphics, Rendering.fractionalRenderingHints);
    final Graphics2D g2 = (Graphics2D) graphics;
    final float scale = getScale();
    // After scaling, all drawing below is in points, matching pageformat.
    g2.scale(scale, scale);
    g2.setColor(Color.white);
    g2.fill(new Rectangle2D.Double(0, 0, pageformat.getWidth(), pageformat.getHeight()));
    g2.setColor(Color.black);
    try {
      synchronized (this) {
        if (printer.getPages() == null) {
          if (!rebuildingPreview) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                editor.rebuildPreview();
              }
            });
          }
          rebuildingPreview = true;
        }
        else {
          rebuildingPreview = false;
          printer.print(g2, pageformat, pageNumber - 1);
        }
      }
    }
    catch (final Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
    }
    Rendering.pop(graphics);
  }
}
